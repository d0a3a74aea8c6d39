package es.prironia.core;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;

public final class FileUtil {

	private FileUtil() {
	}

	/**
	 * Creates the folder when it is missing and writes the lines in UTF-8, replacing any file
	 * already there.
	 */
	public static void criarArquivoTexto(String pasta, String nomeArquivo, Collection<String> linhas) {
		try {
			// createDirectories succeeds when the folder already exists and returns its path.
			Path diretorio = Files.createDirectories(Paths.get(pasta));
			Files.write(diretorio.resolve(nomeArquivo), linhas, StandardCharsets.UTF_8);
		} catch (IOException e) {
			// Wrapped so callers need no checked exception; the message names folder and file.
			throw new UncheckedIOException("Erro ao criar " + pasta + "/" + nomeArquivo, e);
		}
	}

}
