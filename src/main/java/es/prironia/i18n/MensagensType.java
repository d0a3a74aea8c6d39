/*
 * User-facing messages, each with a fixed Portuguese description that descricao() returns.
 */
package es.prironia.i18n;

public enum MensagensType {

	ERRO_PERSISTENCE_XML("Arquivo persistence.xml não encontrado");

	private final String descricao;

	MensagensType(String descricao) {
		this.descricao = descricao;
	}

	public String descricao() {
		return descricao;
	}

}
