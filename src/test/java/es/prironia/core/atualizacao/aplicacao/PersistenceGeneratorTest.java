/*
 * Runs persistence.xml and context-file regeneration end to end inside a temporary folder. Each
 * test writes a config.properties whose tomcat.webapp points at a webapps folder in that temporary
 * folder, then runs the generator for a deploy path. The produced XML is parsed with DOM, and the
 * tests check the jar-file entries, the hibernate properties and the Resource element. The cases
 * cover datasource against direct connection, jar lists per system, Firebird charset handling, the
 * server-side webapp path and an empty path.
 */
package es.prironia.core.atualizacao.aplicacao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import es.prironia.core.ConfigProperties;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PersistenceGeneratorTest {

	private static final String POSTGRES = "jdbc:postgresql://localhost:5432/prironia";

	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	/**
	 * Builds PostgreSQL settings around the given URL. The extra key=value lines are appended
	 * after the defaults, so when the file is loaded a repeated key overrides the earlier value.
	 */
	private ConfigProperties config(String bdUrl, String... outras) throws Exception {
		List<String> linhas = new ArrayList<String>(Arrays.asList(
				"tomcat.webapp=" + webapps(),
				"bd.url=" + bdUrl,
				"bd.classe.driver=org.postgresql.Driver",
				"bd.usuario=usuario",
				"bd.senha=senha",
				"bd.dialeto=org.hibernate.dialect.PostgreSQLDialect"));
		linhas.addAll(Arrays.asList(outras));
		File arquivo = new File(pasta.getRoot(), "config.properties");
		Files.write(arquivo.toPath(), linhas, StandardCharsets.UTF_8);
		return new ConfigProperties(arquivo.getPath());
	}

	private String webapps() {
		return new File(pasta.getRoot(), "webapps").getPath();
	}

	private File arquivo(String caminho) {
		return new File(webapps(), caminho);
	}

	/**
	 * Follows the command-line entry point: the same deploy path goes to CatalinaUtil and to the
	 * generator.
	 */
	private void gera(ConfigProperties config, String caminho) {
		new PersistenceGenerator(config, new CatalinaUtil(config, caminho)).maintenancePersistenceXML(caminho);
	}

	private Document le(String caminho) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(arquivo(caminho));
	}

	private Document persistence(String sistema) throws Exception {
		return le(sistema + "/WEB-INF/classes/META-INF/persistence.xml");
	}

	/**
	 * Maps each property element's name to its value. If a name repeats, the last one wins. A
	 * missing value attribute reads as the empty string.
	 */
	private Map<String, String> propriedades(Document documento) {
		Map<String, String> valores = new HashMap<String, String>();
		NodeList lista = documento.getElementsByTagName("property");
		for (int i = 0; i < lista.getLength(); i++) {
			Element elemento = (Element) lista.item(i);
			valores.put(elemento.getAttribute("name"), elemento.getAttribute("value"));
		}
		return valores;
	}

	private List<String> jars(Document documento) {
		List<String> jars = new ArrayList<String>();
		NodeList lista = documento.getElementsByTagName("jar-file");
		for (int i = 0; i < lista.getLength(); i++) {
			jars.add(lista.item(i).getTextContent());
		}
		return jars;
	}

	/**
	 * Returns the first Resource element, or null when the file has none.
	 */
	private Element resource(String caminho) throws Exception {
		return (Element) le(caminho).getElementsByTagName("Resource").item(0);
	}

	@Test
	public void regeneraSistemaImplantadoComDatasource() throws Exception {
		// Seeds an old persistence.xml so the test can show that the file is replaced and that no
		// persistence.old backup is left behind.
		File antigo = arquivo("ESPORTAL/WEB-INF/classes/META-INF/persistence.xml");
		antigo.getParentFile().mkdirs();
		Files.write(antigo.toPath(), Arrays.asList("antigo"));

		// gera.arquivo.context=S selects the datasource route. persistence.xml only names
		// java:comp/env/jdbc/ESPORTALDB, and context.xml carries the URL, driver and user.
		gera(config(POSTGRES, "gera.arquivo.context=S"), "ESPORTAL");

		Document persistence = persistence("ESPORTAL");
		String lib = webapps() + "/ESPORTAL/WEB-INF/lib/";
		assertEquals(Arrays.asList(lib + "EsDAO.jar", lib + "EsEntidades.jar", lib + "EsPortalEntidades.jar", lib + "SrhEntidades.jar"), jars(persistence));
		Map<String, String> propriedades = propriedades(persistence);
		assertEquals("java:comp/env/jdbc/ESPORTALDB", propriedades.get("hibernate.connection.datasource"));
		assertFalse(propriedades.containsKey("hibernate.connection.url"));
		assertFalse(arquivo("ESPORTAL/WEB-INF/classes/META-INF/persistence.old").exists());

		Element resource = resource("ESPORTAL/META-INF/context.xml");
		assertEquals("jdbc/ESPORTALDB", resource.getAttribute("name"));
		assertEquals(POSTGRES, resource.getAttribute("jdbcUrl"));
		assertEquals("org.postgresql.Driver", resource.getAttribute("driverClass"));
		assertEquals("usuario", resource.getAttribute("user"));
	}

	@Test
	public void semArquivoContextConectaDireto() throws Exception {
		// With no gera.arquivo.context key, the expected output is es_context.xml instead of
		// context.xml. The URL, driver and user then go directly into persistence.xml.
		gera(config(POSTGRES), "STP");

		assertTrue(arquivo("STP/META-INF/es_context.xml").exists());
		assertFalse(arquivo("STP/META-INF/context.xml").exists());
		Map<String, String> propriedades = propriedades(persistence("STP"));
		assertEquals(POSTGRES, propriedades.get("hibernate.connection.url"));
		assertEquals("org.postgresql.Driver", propriedades.get("hibernate.connection.driver_class"));
		assertEquals("usuario", propriedades.get("hibernate.connection.username"));
		assertFalse(propriedades.containsKey("hibernate.connection.datasource"));
	}

	@Test
	public void contextGeneratorReescreveContextExistente() throws Exception {
		File existente = arquivo("apps/STP/META-INF/context.xml");
		existente.getParentFile().mkdirs();
		Files.write(existente.toPath(), Arrays.asList("antigo"));

		// Called directly with the nested path apps/STP and the system name STP. The resource name
		// is built from the name, which gives jdbc/STPDB.
		new ContextGenerator(config(POSTGRES)).geraContextXML("apps/STP", "STP", true);

		assertEquals("jdbc/STPDB", resource("apps/STP/META-INF/context.xml").getAttribute("name"));
		assertFalse(arquivo("apps/STP/META-INF/context.old").exists());
	}

	@Test
	public void jarsDependemDoSistema() throws Exception {
		ConfigProperties config = config(POSTGRES);
		gera(config, "tributariorest");
		// tributariorest gets five jar-file entries, while a system name that is not recognised,
		// such as DESCONHECIDO, gets none.
		gera(config, "apps/DESCONHECIDO");

		String lib = webapps() + "/tributariorest/WEB-INF/lib/";
		assertEquals(Arrays.asList(lib + "EsDAO.jar", lib + "EsEntidades.jar", lib + "StpEntidades.jar", lib + "SeahEntidades.jar", lib + "escommon.jar"),
				jars(persistence("tributariorest")));
		assertTrue(jars(persistence("apps/DESCONHECIDO")).isEmpty());
	}

	@Test
	public void urlFirebirdRecebeCharsetSeNaoTemArgumentos() throws Exception {
		// A URL with no query string gains ?lc_ctype=ISO8859_1 in both files. A URL that already
		// has arguments, such as ?encoding=UTF8, is kept exactly as given.
		String firebird = "jdbc:firebirdsql:localhost:/dados/base.fdb";
		gera(config(firebird), "STP");
		assertEquals(firebird + "?lc_ctype=ISO8859_1", propriedades(persistence("STP")).get("hibernate.connection.url"));
		assertEquals(firebird + "?lc_ctype=ISO8859_1", resource("STP/META-INF/es_context.xml").getAttribute("jdbcUrl"));

		String comArgumentos = firebird + "?encoding=UTF8";
		gera(config(comArgumentos), "STP");
		assertEquals(comArgumentos, propriedades(persistence("STP")).get("hibernate.connection.url"));
		assertEquals(comArgumentos, resource("STP/META-INF/es_context.xml").getAttribute("jdbcUrl"));
	}

	@Test
	public void webappNoServidorSubstituiOLocalNosJars() throws Exception {
		// When tomcat.webapp.servidor is set, the jar paths use /srv/tomcat/webapps instead of the
		// local webapps folder, even though the files are still written locally.
		gera(config(POSTGRES, "tomcat.webapp.servidor=/srv/tomcat/webapps"), "STP");

		String lib = "/srv/tomcat/webapps/STP/WEB-INF/lib/";
		assertEquals(Arrays.asList(lib + "EsDAO.jar", lib + "EsEntidades.jar", lib + "StpEntidades.jar"), jars(persistence("STP")));
	}

	@Test
	public void caminhoVazioERecusado() throws Exception {
		try {
			// An empty path must fail with this exact message before anything is written.
			gera(config(POSTGRES), "");
			fail();
		} catch (RuntimeException e) {
			assertEquals("Erro ao tentar obter nome do sistema", e.getMessage());
		}
		// File.list returns null for a directory that does not exist, which proves the webapps
		// folder was never created.
		assertNull(webapps(), new File(webapps()).list());
	}

}
