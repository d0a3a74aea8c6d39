import es.prironia.core.ConfigProperties;
import es.prironia.core.atualizacao.aplicacao.CatalinaUtil;
import es.prironia.core.atualizacao.aplicacao.PersistenceGenerator;

/**
 * Regenerates persistence.xml and the context file of a deployed system.
 * Arguments: the settings file and the deploy path under tomcat.webapp, e.g. config.properties ESPORTAL.
 */
public class GeraArquivos {

	public static void main(String[] args) {
		// Both arguments are required; a missing one throws ArrayIndexOutOfBoundsException before
		// the settings file is read.
		ConfigProperties configProperties = new ConfigProperties(args[0]);
		String caminho = args[1];
		// The same caminho both locates the deployed context and names the files to regenerate.
		new PersistenceGenerator(configProperties, new CatalinaUtil(configProperties, caminho)).maintenancePersistenceXML(caminho);
	}

}
