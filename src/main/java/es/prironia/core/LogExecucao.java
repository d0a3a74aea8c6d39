/*
 * A single shared logger that prints each message as one line on standard output.
 */
package es.prironia.core;

public final class LogExecucao {

	private static final LogExecucao INSTANCIA = new LogExecucao();

	private LogExecucao() {
	}

	public static LogExecucao getInstance() {
		return INSTANCIA;
	}

	public void info(String mensagem) {
		System.out.println(mensagem);
	}

}
