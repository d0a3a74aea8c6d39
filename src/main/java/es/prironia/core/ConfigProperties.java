/*
 * Loads a properties file once, when the object is built, and returns its Tomcat, database and
 * context-generation keys as plain strings. A key that is missing from the file comes back as
 * null. If the file cannot be read, an UncheckedIOException is thrown that names the path, so
 * callers get no checked exception.
 */
package es.prironia.core;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class ConfigProperties {

	private final Properties properties = new Properties();

	public ConfigProperties(String caminhoArquivo) {
		try (InputStream entrada = new FileInputStream(caminhoArquivo)) {
			properties.load(entrada);
		} catch (IOException e) {
			throw new UncheckedIOException("Erro ao ler o arquivo de configuração " + caminhoArquivo, e);
		}
	}

	public String getTomcatWebapp() {
		return properties.getProperty("tomcat.webapp");
	}

	public String getTomcatWebappNoServidor() {
		return properties.getProperty("tomcat.webapp.servidor");
	}

	public String getBdUrl() {
		return properties.getProperty("bd.url");
	}

	public String getBdClasseDriver() {
		return properties.getProperty("bd.classe.driver");
	}

	public String getBdUsuario() {
		return properties.getProperty("bd.usuario");
	}

	public String getBdSenha() {
		return properties.getProperty("bd.senha");
	}

	public String getBdDialeto() {
		return properties.getProperty("bd.dialeto");
	}

	public String getGeraArquivoContext() {
		return properties.getProperty("gera.arquivo.context");
	}

	/**
	 * When bd.url is absent, getBdUrl returns null and this call throws NullPointerException. Any
	 * URL that starts with the Firebird JDBC prefix counts as Firebird.
	 */
	public boolean ehFirebird() {
		return getBdUrl().startsWith("jdbc:firebirdsql");
	}

}
