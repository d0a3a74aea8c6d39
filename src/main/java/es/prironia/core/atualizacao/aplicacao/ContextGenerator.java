/*
 * Writes a Tomcat context descriptor under the application's META-INF folder that declares a
 * container-managed c3p0 pooled data source named jdbc/<system>DB, filled from the database
 * settings in ConfigProperties. geraContextXML picks the file name, removes any existing copy, and
 * hands the lines built by criaContext to FileUtil.criarArquivoTexto. PersistenceGenerator calls
 * it after writing persistence.xml, passing the same flag that decides whether that persistence
 * unit looks this data source up by JNDI.
 */
package es.prironia.core.atualizacao.aplicacao;

import es.prironia.core.ConfigProperties;
import es.prironia.core.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public class ContextGenerator {

	private final ConfigProperties configProperties;

	public ContextGenerator(ConfigProperties configProperties) {
		this.configProperties = configProperties;
	}
	
	/**
	 * caminho is relative to the Tomcat webapps directory, and with geraContext false the same
	 * content goes to es_context.xml instead of context.xml, e.g. caminho "apps/scf" gives
	 * <webapp>/apps/scf/META-INF/es_context.xml.
	 */
	public void geraContextXML(String caminho, String nomeSistema, boolean geraContext) {
		String tomcatWebapp = configProperties.getTomcatWebapp();
		String metaInfPath = caminho + "/META-INF";
		
		String nomeArquivo = "context.xml";
		String nomeAntigo = "context.old";
		
		if (!geraContext) {
			nomeArquivo = "es_context.xml";
			nomeAntigo = "es_context.old";
		}
		
		File file = new File(tomcatWebapp + "/" + metaInfPath + "/" + nomeArquivo);
		File fileAntigo = new File(tomcatWebapp + "/" + metaInfPath + "/" + nomeAntigo);
		
		// Renaming and then deleting the .old file clears any previous descriptor, and also a .old
		// left from an earlier run, before the new one is written; the renameTo and delete results
		// are not checked.
		if (file.exists()) {
			file.renameTo(fileAntigo);
		}
		
		if (fileAntigo.exists()) {
			fileAntigo.delete();
		}
		
		FileUtil.criarArquivoTexto(tomcatWebapp + "/" + metaInfPath, nomeArquivo, criaContext(nomeSistema));
	}
	
	/**
	 * Returns the descriptor as one line per element in insertion order, with the configured
	 * driver, URL, user and password concatenated into the attribute values as given.
	 */
	private Collection<String> criaContext(String nomeSistema) {
		Collection<String> conteudo = new ArrayList<String>();
		String bdUrl = configProperties.getBdUrl();
		
		// A Firebird URL without a query part gets the character-set parameter appended, e.g.
		// ".../db.fdb" becomes ".../db.fdb?lc_ctype=ISO8859_1"; a URL that already contains '?' is
		// left unchanged.
		if ((configProperties.ehFirebird()) && !contemArgumentos(bdUrl)) {
			bdUrl += "?lc_ctype=ISO8859_1";
		}

		conteudo.add("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		// docBase, path and the resource name all come from nomeSistema, so system SCF is served
		// at /SCF and exposes jdbc/SCFDB, the name persistence.xml uses under java:comp/env.
		conteudo.add("<Context docBase=\"/" + nomeSistema + "\" path=\"/" + nomeSistema + "\" reloadable=\"true\">");
		conteudo.add("<Resource");
		conteudo.add("		  description=\"DB Connection\"");
		conteudo.add("		  name=\"jdbc/" + nomeSistema + "DB\" ");
		conteudo.add("		  auth=\"Container\"");
		conteudo.add("		  factory=\"org.apache.naming.factory.BeanFactory\"");
		conteudo.add("		  type=\"com.mchange.v2.c3p0.ComboPooledDataSource\"");
		conteudo.add("		  driverClass=\""+configProperties.getBdClasseDriver()+"\"");
		conteudo.add("		  jdbcUrl=\""+bdUrl+"\"");
		conteudo.add("		  user=\""+configProperties.getBdUsuario()+"\"");
		conteudo.add("		  password=\""+configProperties.getBdSenha()+"\"");
		conteudo.add("		  preferredTestQuery=\"select 1 from dual\"");
		conteudo.add("		  initialPoolSize=\"5\"");
		conteudo.add("		  maxIdleTime=\"0\"");
		conteudo.add("		  maxPoolSize=\"1000\"");
		conteudo.add("		  minPoolSize=\"5\"");
		conteudo.add("		  maxStatements=\"0\"");
		conteudo.add("		  acquireIncrement=\"1\"");
		conteudo.add("		  maxStatementsPerConnection=\"0\"");
		conteudo.add("		  idleConnectionTestPeriod=\"180\"");
		conteudo.add("		  checkoutTimeout=\"5000\"");
		conteudo.add("		  acquireRetryDelay=\"1000\"");
		conteudo.add("		  acquireRetryAttempts=\"10\"");
		conteudo.add("		  breakAfterAcquireFailure=\"0\"");
		conteudo.add("		  maxIdleTimeExcessConnections=\"30\"");
		conteudo.add("		  numHelperThreads=\"2\"");
		conteudo.add("		  debugUnreturnedConnectionStackTraces=\"false\"");
		conteudo.add("		  unreturnedConnectionTimeout=\"0\"");
		conteudo.add("/>");
		conteudo.add("</Context>");
		
		return conteudo;
	}
	
	private boolean contemArgumentos(String texto) {
		return texto.contains("?");
	}

}
