/*
 * Regenerates a web application's persistence.xml and then its Tomcat context descriptor from
 * ConfigProperties, logging each step through LogExecucao. maintenancePersistenceXML takes the
 * system name from the last segment of the path, clears the existing persistence.xml, decides
 * whether a context data source is used, writes the unit built by createPersistence, and finally
 * calls ContextGenerator with the same name and flag. createPersistence lists entity jars chosen
 * by the usa* predicates, which combine case-insensitive name checks from the ehSistema* helpers.
 * The flag from geraArquivoContext decides which block of connection properties stays active and
 * which is wrapped in an XML comment.
 */
package es.prironia.core.atualizacao.aplicacao;

import es.prironia.core.ConfigProperties;
import es.prironia.core.FileUtil;
import es.prironia.core.LogExecucao;
import es.prironia.i18n.MensagensType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public class PersistenceGenerator {
	
	/**
	 * Matches any os.name containing "win" once lower-cased, e.g. "Windows 10"; called only from
	 * geraArquivoContext.
	 */
	private static Boolean isWindows() {
		return System.getProperty("os.name").toLowerCase().indexOf("win") >= 0;
	}

	private final CatalinaUtil catalinaUtil;
	private final ConfigProperties configProperties;

	public PersistenceGenerator(ConfigProperties configProperties, CatalinaUtil catalinaUtil) {
		this.configProperties = configProperties;
		this.catalinaUtil = catalinaUtil;
	}

	/**
	 * caminho is relative to the Tomcat webapps directory; its last path segment becomes the
	 * system name used for jar paths, the JNDI name and the context descriptor.
	 */
	public void maintenancePersistenceXML(String caminho) {
		String tomcatWebapp = configProperties.getTomcatWebapp();
		String metaInfPath = caminho + "/WEB-INF/classes/META-INF";
		String nomeArquivo = "persistence.xml";
		String nomeAntigo = "persistence.old";
		String systemName = getSystemName(caminho);
		File file = new File(tomcatWebapp + "/" + metaInfPath + "/" + nomeArquivo);
		File fileAntigo = new File(tomcatWebapp + "/" + metaInfPath + "/" + nomeAntigo);

		// The existing file is moved aside only when CatalinaUtil reports the context exists; when
		// the file is absent, ERRO_PERSISTENCE_XML is logged and the rename step below still runs.
		if (catalinaUtil.oContextoExiste()) {
			LogExecucao.getInstance().info("Verificando " + file.getAbsolutePath());
			if (!file.exists()) {
				LogExecucao.getInstance().info(MensagensType.ERRO_PERSISTENCE_XML.descricao());
			}

			LogExecucao.getInstance().info("Verificação " + file.getAbsolutePath() + " ... OK");
			LogExecucao.getInstance().info("Renomeando " + file.getAbsolutePath() + " para " + fileAntigo.getAbsolutePath());
			file.renameTo(fileAntigo);
			LogExecucao.getInstance().info("Renomeado " + file.getAbsolutePath() + " para " + fileAntigo.getAbsolutePath() + " ... OK");
		}

		// Deleting the .old copy, whether just renamed or left from an earlier run, means no
		// previous persistence.xml is kept.
		if (fileAntigo.exists()) {
			fileAntigo.delete();
		}

		// Computed once so persistence.xml and the context descriptor agree on whether connections
		// come from the JNDI data source.
		Boolean geraContext = geraArquivoContext();

		LogExecucao.getInstance().info("Iniciando a criação do persistence.xml");

		FileUtil.criarArquivoTexto(tomcatWebapp + "/" + metaInfPath, "persistence.xml", createPersistence(systemName, geraContext));

		LogExecucao.getInstance().info("Finalizada a criação do persistence.xml ... OK");
		LogExecucao.getInstance().info("Iniciando a criação do context.xml");

		// Runs after persistence.xml is written; the same caminho places the descriptor in
		// <caminho>/META-INF rather than WEB-INF/classes/META-INF.
		ContextGenerator contextGenerator = new ContextGenerator(configProperties);
		contextGenerator.geraContextXML(caminho, systemName, geraContext);

		LogExecucao.getInstance().info("Finalizada a criação do context.xml ... OK");
	}

	private boolean contemArgumentos(String texto) {
		return texto.contains("?");
	}

	/**
	 * Builds the lines of persistence unit "default". For nome "STM" the jar-file entries are, in
	 * this order, EsDAO, EsEntidades, StpEntidades, SrhEntidades and SeahEntidades; for
	 * "TRANSPARENCIA" they are EsDAO and Contabilidade.jar; a name matching no predicate gets no
	 * jar-file entries.
	 */
	private Collection<String> createPersistence(String nome, boolean geraContext) {
		Collection<String> conteudo = new ArrayList<String>();
		String libPath = configProperties.getTomcatWebapp() + "/" + nome +  "/WEB-INF/lib/";
		String bdUrl = configProperties.getBdUrl();

		// When a server-side webapps path is configured, jar paths use it, while the file itself
		// is still written under getTomcatWebapp.
		if (configProperties.getTomcatWebappNoServidor() != null) {
			libPath = configProperties.getTomcatWebappNoServidor() + "/" + nome + "/WEB-INF/lib/";
		}
		
		// Same Firebird charset rule as ContextGenerator; it only affects the direct-connection
		// url property below.
		if ((configProperties.ehFirebird()) && !contemArgumentos(bdUrl)) {
			bdUrl += "?lc_ctype=ISO8859_1";
		}

		conteudo.add("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		conteudo.add("<persistence version=\"1.0\"");
		conteudo.add("	xmlns=\"http://java.sun.com/xml/ns/persistence\"");
		conteudo.add("	xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
		conteudo.add("	xsi:schemaLocation=\"http://java.sun.com/xml/ns/persistence http://java.sun.com/xml/ns/persistence/persistence_1_0.xsd\">");
		conteudo.add("	<persistence-unit name=\"default\">");
		if (usaEsDAO(nome)) {
			conteudo.add("    	<jar-file>" + libPath + "EsDAO.jar</jar-file>");
		}
		if (usaEsEntidades(nome)) {
			conteudo.add("    	<jar-file>" + libPath + "EsEntidades.jar</jar-file>");
		}
		if (usaEsPortalEntidades(nome)) {
			conteudo.add("    	<jar-file>" + libPath + "EsPortalEntidades.jar</jar-file>");
		}
		if (usaStpEntidades(nome)) {
			conteudo.add("    	<jar-file>" + libPath + "StpEntidades.jar</jar-file>");
		}
		if (usaSrhEntidades(nome)) {
			conteudo.add("    	<jar-file>" + libPath + "SrhEntidades.jar</jar-file>");
		}
		if (usaMaestroEntidades(nome)) {
			conteudo.add("    	<jar-file>" + libPath + "MaestroEntidades.jar</jar-file>");
		}
		if (usaSeahEntidades(nome)) {
			conteudo.add("    	<jar-file>" + libPath + "SeahEntidades.jar</jar-file>");
		}
		if (usaContabilidadeEntidades(nome)) {
			conteudo.add("    	<jar-file>" + libPath + "Contabilidade.jar</jar-file>");
		}
		if (usaAlmoxarifadoEntidades(nome)) {
			conteudo.add("    	<jar-file>" + libPath + "AlmoxarifadoEntidades.jar</jar-file>");
		}
		if (usaDocumentosEntidades(nome)) {
			conteudo.add("    	<jar-file>" + libPath + "DocumentosEntidades.jar</jar-file>");
		}
		if (usaEscommon(nome)) {
			conteudo.add("    	<jar-file>" + libPath + "escommon.jar</jar-file>");
		}
		conteudo.add("		<properties>");
		conteudo.add("			<property name=\"hibernate.hbm2ddl.auto\" value=\"none\" />");
		conteudo.add("			<property name=\"hibernate.format_sql\" value=\"true\" />");
		conteudo.add("			<property name=\"hibernate.jdbc.batch_size\" value=\"0\" />");
		conteudo.add("			<property name=\"hibernate.order_updates\" value=\"true\" />");
		conteudo.add("			<property name=\"hibernate.connection.lc_ctype\" value=\"ISO8859_1\" />");
		conteudo.add("			<property name=\"hibernate.connection.lc_collate\" value=\"PT_BR\" />");
		conteudo.add("			<property name=\"hibernate.connection.autoReconnect\" value=\"true\"/>");
		conteudo.add("			<property name=\"hibernate.dialect\" value=\"" + configProperties.getBdDialeto() + "\" />");
		// Exactly one of the two connection blocks is active: with geraContext true the datasource
		// property stays and the driver, url, credential and c3p0 properties are enclosed in an
		// XML comment; with false it is the reverse.
		if (!geraContext) {
			conteudo.add(" <!-- ");
		}
		conteudo.add("			<property name=\"hibernate.connection.datasource\" value=\"java:comp/env/jdbc/" + nome + "DB\"/>");
		if (!geraContext) { 
			conteudo.add(" --> "); 
		}
		if (geraContext) {
			conteudo.add(" <!-- ");
		}
		conteudo.add("			<property name=\"hibernate.connection.driver_class\" value=\"" + configProperties.getBdClasseDriver() + "\" />");
		conteudo.add("			<property name=\"hibernate.connection.url\" value=\"" + bdUrl + "\" />");
		conteudo.add("			<property name=\"hibernate.connection.username\" value=\"" + configProperties.getBdUsuario() + "\" />");
		conteudo.add("			<property name=\"hibernate.connection.password\" value=\"" + configProperties.getBdSenha() + "\" />");
		conteudo.add("	  		<property name=\"hibernate.c3p0.preferredTestQuery\" value=\"select 1 from dual\" />");
		conteudo.add("	  		<property name=\"hibernate.c3p0.idle_test_period\" value=\"120\" />");
		conteudo.add("	  		<property name=\"hibernate.c3p0.acquire_increment\" value=\"1\" />");
		conteudo.add("	  		<property name=\"hibernate.c3p0.min_size\" value=\"3\" />");
		conteudo.add("	  		<property name=\"hibernate.c3p0.max_size\" value=\"100\"/>");
		conteudo.add("	  		<property name=\"hibernate.c3p0.max_statements\" value=\"100\" />");
		conteudo.add("	  		<property name=\"hibernate.c3p0.timeout\" value=\"1800\" />");
		conteudo.add("	  		<property name=\"hibernate.c3p0.numHelperThreads\" value=\"5\" />");
		if (geraContext) {
			conteudo.add(" --> ");
		}
		conteudo.add("      		<property name=\"hibernate.cache.use_query_cache\" value=\"false\" /> ");
		conteudo.add("      		<property name=\"hibernate.cache.use_second_level_cache\" value=\"false\" />");
		conteudo.add("      		<property name=\"hibernate.cache.region_prefix\" value=\"\" />");
		conteudo.add("      		<property name=\"net.sf.ehcache.configurationResourceName\" value=\"/META-INF/ehcache.xml\" />");
		conteudo.add("      		<property name=\"hibernate.cache.provider_class\" value=\"net.sf.ehcache.hibernate.SingletonEhCacheProvider\" />");
		conteudo.add("		</properties>");
		conteudo.add("	</persistence-unit>");
		conteudo.add("</persistence>");

		return conteudo;
	}

	private boolean ehSistemaAlmoxarifado(String nome) {
		return nome.equalsIgnoreCase("ALMOXARIFADO");
	}

	private boolean ehSistemaDocumentos(String nome) {
		return nome.equalsIgnoreCase("DOCUMENTOS");
	}

	private boolean ehSistemaEsAdmin(String nome) {
		return nome.equalsIgnoreCase("ESADMIN");
	}

	private boolean ehSistemaEsPortal(String nome) {
		return nome.equalsIgnoreCase("ESPORTAL");
	}

	private boolean ehSistemaMaestro(String nome) {
		return nome.equalsIgnoreCase("MAESTRO");
	}

	private boolean ehSistemaScf(String nome) {
		return nome.equalsIgnoreCase("SCF");
	}
	
	private boolean ehSistemaSeah(String nome) {
		return nome.equalsIgnoreCase("SEAH");
	}

	private boolean ehSistemaSrh(String nome) {
		return nome.equalsIgnoreCase("SRH");
	}

	private boolean ehSistemaStm(String nome) {
		return nome.equalsIgnoreCase("STM");
	}
	
	private boolean ehSistemaStp(String nome) {
		return nome.equalsIgnoreCase("STP");
	}

	private boolean ehSistemaTransparencia(String nome) {
		return nome.equalsIgnoreCase("TRANSPARENCIA");
	}
	
	private boolean ehSistemaTributarioRest(String nome) {
		return nome.equalsIgnoreCase("TRIBUTARIOREST");
	}
	
	private boolean ehSistemaPortalContribuinteRest(String nome) {
		return nome.equalsIgnoreCase("PORTALCONTRIBUINTEREST");
	}
	
	private boolean ehSistemaRh(String nome) {
		return nome.equalsIgnoreCase("RH");
	}
	
	/**
	 * Returns true on Windows regardless of configuration; elsewhere true only when the setting
	 * equals "S" ignoring case, so null, "N" or "sim" give false.
	 */
	private Boolean geraArquivoContext() {
		if (isWindows()) {
			return Boolean.TRUE;
		}
		
		return configProperties.getGeraArquivoContext() == null ? false : configProperties.getGeraArquivoContext().equalsIgnoreCase("S") ? true : false;
	}
	
	/**
	 * Takes the text after the last '/', e.g. "apps/esportal" gives "esportal"; a path without '/'
	 * is returned whole, a trailing '/' yields an empty name, and null or empty input throws
	 * RuntimeException.
	 */
	private String getSystemName(String caminho) {
		if ((caminho == null) || (caminho.isEmpty())) {
			throw new RuntimeException("Erro ao tentar obter nome do sistema");
		}
		if (caminho.contains("/")) {
			return caminho.substring(caminho.lastIndexOf("/") + 1);
		}
		return caminho;
	}
	
	private boolean usaAlmoxarifadoEntidades(String nome) {
		return ehSistemaAlmoxarifado(nome);
	}
	
	private boolean usaContabilidadeEntidades(String nome) {
		return ehSistemaTransparencia(nome);
	}
	
	private boolean usaDocumentosEntidades(String nome) {
		return ehSistemaDocumentos(nome);
	}
	
	/**
	 * Compared ignoring case, so "TRIBUTARIOREST" and "PortalContribuinteRest" also match.
	 */
	private boolean usaEscommon(String nome) {
		return ("TributarioRest".equalsIgnoreCase(nome) || "portalContribuinteRest".equalsIgnoreCase(nome));
	}
	
	/**
	 * Matches the listed names ignoring case, through the ehSistema* helpers or direct literals;
	 * any other name, e.g. "Almoxarifado", gets no EsEntidades.jar.
	 */
	private boolean usaEsEntidades(String nome) {
		return (ehSistemaEsPortal(nome)||
				"bi".equalsIgnoreCase(nome) ||
				ehSistemaSeah(nome) || 
				ehSistemaSrh(nome) || 
				ehSistemaStm(nome) || 
				ehSistemaStp(nome) ||
				ehSistemaMaestro(nome) ||
				ehSistemaEsAdmin(nome)||
				ehSistemaScf(nome) || 
				ehSistemaRh(nome) || 
				"Tributario".equalsIgnoreCase(nome) ||
				"TributarioRest".equalsIgnoreCase(nome) ||
				"portalContribuinteRest".equalsIgnoreCase(nome) ||
				"Hades".equalsIgnoreCase(nome));
	}
	
	/**
	 * Every system name recognised elsewhere in this class also gets EsDAO.jar except "Hades",
	 * which gets only EsEntidades.jar.
	 */
	private boolean usaEsDAO(String nome) {
		return (ehSistemaRh(nome) ||
				"bi".equalsIgnoreCase(nome) ||
				"Tributario".equalsIgnoreCase(nome) ||
				"TributarioRest".equalsIgnoreCase(nome)||
				ehSistemaAlmoxarifado(nome)||
				ehSistemaDocumentos(nome)||
				ehSistemaTransparencia(nome)||
				ehSistemaEsPortal(nome)||
				ehSistemaSeah(nome) || 
				ehSistemaSrh(nome) || 
				ehSistemaStm(nome) || 
				ehSistemaStp(nome) ||
				ehSistemaMaestro(nome) ||
				ehSistemaEsAdmin(nome)||
				ehSistemaScf(nome)
				||"portalContribuinteRest".equalsIgnoreCase(nome));
	}
	
	private boolean usaEsPortalEntidades(String nome) {
		return (ehSistemaEsPortal(nome));
	}
	
	private boolean usaMaestroEntidades(String nome) {
		return (ehSistemaMaestro(nome));
	}
	
	/**
	 * SeahEntidades goes to SEAH and also to STM, TRIBUTARIOREST and PORTALCONTRIBUINTEREST.
	 */
	private boolean usaSeahEntidades(String nome) {
		return (ehSistemaSeah(nome) || ehSistemaStm(nome) || ehSistemaTributarioRest(nome) || ehSistemaPortalContribuinteRest(nome));
	}
	
	/**
	 * The literal "esadmin" matches the same names as ehSistemaEsAdmin, since both compare
	 * ignoring case.
	 */
	private boolean usaSrhEntidades(String nome) {
		return (ehSistemaSrh(nome) || ehSistemaStm(nome) || ehSistemaEsPortal(nome) || "esadmin".equalsIgnoreCase(nome)||  ehSistemaRh(nome));
	}
	
	/**
	 * Accepts every name usaSeahEntidades accepts, plus STP.
	 */
	private boolean usaStpEntidades(String nome) {
		return (ehSistemaSeah(nome) || ehSistemaStm(nome) || ehSistemaStp(nome)|| ehSistemaTributarioRest(nome) || ehSistemaPortalContribuinteRest(nome));
	}
	
}
