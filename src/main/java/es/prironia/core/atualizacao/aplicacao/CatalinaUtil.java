/*
 * Holds the settings and a deploy path that lies under tomcat.webapp, and checks whether that
 * deployed folder exists.
 */
package es.prironia.core.atualizacao.aplicacao;

import es.prironia.core.ConfigProperties;

import java.io.File;

public class CatalinaUtil {

	private final ConfigProperties configProperties;
	private final String caminho;

	public CatalinaUtil(ConfigProperties configProperties, String caminho) {
		this.configProperties = configProperties;
		this.caminho = caminho;
	}

	/**
	 * True when the system's deployed context, the folder tomcat.webapp/caminho, exists.
	 */
	public boolean oContextoExiste() {
		// If tomcat.webapp is unset, the concatenation builds a path that starts with "null/", so
		// the check returns false.
		return new File(configProperties.getTomcatWebapp() + "/" + caminho).isDirectory();
	}

}
