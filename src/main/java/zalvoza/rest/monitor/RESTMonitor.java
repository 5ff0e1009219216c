/*
 * Runs an end-to-end check of a remote platform through its REST wrappers. It reads settings from
 * a properties file, authenticates, finds a project and the "zip" algorithm, uploads two local
 * files, submits a job over them and waits for it to end. It then downloads results as text, as a
 * stream and through a download link, and removes the remote files. Every step runs in sequence
 * inside main, sharing one token and project; each required value or lookup that fails logs a
 * severe message and exits with status 1, while reaching the end exits with 0.
 */
package zalvoza.rest.monitor;

import Requests.Algorithms.Algorithm;
import Requests.Algorithms.AlgorithmExplorer;
import Requests.Authentication.Authentication;
import Requests.Authentication.InvalidLoginOrPasswordException;
import Requests.Authentication.LoginOrPasswordNotProvidedException;
import Requests.Authentication.Token;
import Requests.Jobs.JobInfo;
import Requests.Jobs.JobServices;
import Requests.Projects.FileExplorer;
import Requests.Projects.PermissionException;
import Requests.Projects.Project;
import Requests.Projects.ProjectExplorer;
import Requests.Projects.ProjectOrFileNotFoundException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.ws.rs.ProcessingException;

/**
 * Demonstration of use REST API
 */
public class RESTMonitor {

	/**
	 * Set at the start of main; every later logging call depends on that assignment having run
	 * first.
	 */
	private static Logger logger;

	private final static String ALGORITHM = "zip";

	/**
	 * The remote names the uploads are saved under; they are reused as job arguments and as
	 * download and removal targets, so all of these must stay in step.
	 */
	private final static String REMOTE_INPUT_FILE_1 = "input1.txt";
	private final static String REMOTE_INPUT_FILE_2 = "input2.txt";
	private final static String REMOTE_OUTPUT_FILE = "output.zip";

	/**
	 * Classpath resource used by default; the first command-line argument replaces it and is then
	 * read from disk instead.
	 */
	private static String configFileName = "config.properties";

	public static void main(String[] args) {
		// In the format string, %1$ is the timestamp, %4$ the level, %5$ the message and %6$ the
		// thrown exception; it is set before the first record is logged.
		System.setProperty("java.util.logging.SimpleFormatter.format",
				"[%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS] [%4$s] %5$s%6$s%n");
		logger = Logger.getGlobal();
		// Opens every console handler on the root logger to ALL, so what is printed is filtered
		// only by the logger level read from the configuration.
		Arrays.stream(LogManager.getLogManager().getLogger("").getHandlers())
				.forEach(h -> {
					if (h instanceof ConsoleHandler) {
						h.setLevel(Level.ALL);
					}
				});

		logger.info("-- Inicio da demo"); //$NON-NLS-1$
		Properties props = new Properties();
		InputStream input = null;
		try {
			// A missing disk file makes FileInputStream throw, which reaches the catch below; a
			// missing classpath resource instead yields null, hence the separate check.
			if (args.length > 0) {
				configFileName = args[0];
				input = new FileInputStream(configFileName);
			} else {
				input = RESTMonitor.class.getClassLoader()
						.getResourceAsStream(configFileName);
			}
			// verifica se o arquivo de configuração foi carregado
			if (input == null) {
				logger.severe(
						"FALHA: Arquivo de configuração " + configFileName + " inexistente"); //$NON-NLS-1$
				System.exit(1);
			}
			props.load(input);
			logger.info("Propriedades carregadas de " + configFileName);
		} catch (Exception e) {
			logger.log(Level.SEVERE,
					"FALHA: Erro na leitura do arquivo " + configFileName, e); //$NON-NLS-1$
			System.exit(1);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
		}

		// The value must be a level name Level.parse accepts; for example "FINE" lets the
		// logger.fine calls below print.
		String logLevel = props
				.getProperty("java.util.logging.ConsoleHandler.level"); //$NON-NLS-1$

		// define o nível as logs gerados
		logger.setLevel(Level.parse(logLevel));

		// recupera dados de acesso e do projeto
		String host = props.getProperty("host"); //$NON-NLS-1$
		if (host == null || host.isEmpty()) {
			logger.severe("FALHA: A propriedade host é obrigatória"); //$NON-NLS-1$
			System.exit(1);
		}
		logger.fine("Endereço do servidor: " + host); //$NON-NLS-1$

		// recupera a propriedade username
		String username = props.getProperty("username"); //$NON-NLS-1$
		if (username == null || username.isEmpty()) {
			logger.severe("FALHA: A propriedade username é obrigatória"); //$NON-NLS-1$
			System.exit(1);
		}
		logger.fine("Usuário de acesso: " + username); //$NON-NLS-1$

		// recupera a propriedade password
		String password = props.getProperty("password"); //$NON-NLS-1$
		if (password == null || password.isEmpty()) {
			logger.severe("FALHA: A propriedade password é obrigatória"); //$NON-NLS-1$
			System.exit(1);
		}

		// recupera os dados do projeto
		String projectName = username + "/" + props.getProperty("project"); //$NON-NLS-1$
		// Concatenating a missing property gives the text "null", so an absent value yields
		// "user/null" and an empty one "user/"; both are rejected.
		if (projectName.equals(username + "/" + null)
				|| projectName.equals(username + "/")) { //$NON-NLS-1$
			logger.severe("FALHA: A propriedade project é obrigatória"); //$NON-NLS-1$
			System.exit(1);
		}
		logger.fine("Projeto: " + projectName); //$NON-NLS-1$

		// recupera o diretório destino do projeto
		String projectFolderPath = props.getProperty("projectFolderPath"); //$NON-NLS-1$
		if (projectFolderPath == null || projectFolderPath.isEmpty()) {
			logger.severe("FALHA: A propriedade projectFolderPath é obrigatória"); //$NON-NLS-1$
			System.exit(1);
		}
		logger.fine("Diretório destino: " + projectFolderPath); //$NON-NLS-1$

		// path to the input file to be uploaded to the server
		String toUploadFilePath1 = props.getProperty("input_file_1"); //$NON-NLS-1$
		if (toUploadFilePath1 == null || toUploadFilePath1.isEmpty()) {
			logger.severe("FALHA: A propriedade input_file_1 é obrigatória"); //$NON-NLS-1$
			System.exit(1);
		}
		logger.fine("Primeiro arquivo de entrada: " + toUploadFilePath1); //$NON-NLS-1$

		// path to the input file to be uploaded to the server
		String toUploadFilePath2 = props.getProperty("input_file_2"); //$NON-NLS-1$
		if (toUploadFilePath2 == null || toUploadFilePath2.isEmpty()) {
			logger.severe("FALHA: A propriedade input_file_2 é obrigatória"); //$NON-NLS-1$
			System.exit(1);
		}
		logger.fine("Segundo arquivo de entrada: " + toUploadFilePath2); //$NON-NLS-1$

		// path to save the output file retrieved from the server
		String toSaveFilePath = props.getProperty("output_file"); //$NON-NLS-1$
		if (toSaveFilePath == null || toSaveFilePath.isEmpty()) {
			logger.severe("FALHA: A propriedade output_file é obrigatória"); //$NON-NLS-1$
			System.exit(1);
		}

		try {
			// The token obtained here authorises every later call in this run.
			Token token = Authentication.authenticate(host, username, password);
			Project project = ProjectExplorer.findProjectByName(host, token,
					projectName);
			if (project == null) {
				logger.severe("FALHA: Projeto " + projectName + " não encontrado"); //$NON-NLS-1$
				System.exit(1);
			}
			logger.info("Projeto " + projectName + " encontrado");
			// obtém o algoritmo ZIP
			Algorithm algorithm = AlgorithmExplorer.findAlgorithmByName(host, token,
					ALGORITHM);
			if (algorithm == null) {
				logger.severe(
						"FALHA: Algoritmo " + ALGORITHM + " não encontrado"); //$NON-NLS-1$
				System.exit(1);
			}
			logger.info("Algoritmo " + ALGORITHM + " encontrado");
			// envia para o servidor o input
			logger.info("Enviando arquivos que serão entrada do algoritmo " //$NON-NLS-1$
					+ ALGORITHM);
			// Each local file is stored under its fixed remote name inside projectFolderPath.
			FileExplorer.uploadFile(host, token, project, projectFolderPath, toUploadFilePath1, REMOTE_INPUT_FILE_1);
			FileExplorer.uploadFile(host, token, project, projectFolderPath, toUploadFilePath2, REMOTE_INPUT_FILE_2);
			// faz a submissão do job
			List<String> inputFiles = new ArrayList<String>();
			inputFiles.add(REMOTE_INPUT_FILE_1);
			inputFiles.add(REMOTE_INPUT_FILE_2);
			// Job arguments: ENTRADA holds the list of both remote input names and SAIDA the name
			// the job writes its archive to.
			Map<String, Object> commandArgs = new HashMap<String, Object>();
			commandArgs.put("ENTRADA", inputFiles);
			commandArgs.put("SAIDA", REMOTE_OUTPUT_FILE);

			// Always submits the first listed version of the algorithm; an empty version list
			// would make get(0) throw.
			String jobId = JobServices.submitJob(host, token, project, algorithm,
					algorithm.getVersions().get(0),
					"demo rest java", 0, false, new String[] {}, commandArgs);
		
			if (jobId == null) {
				logger.severe("FALHA: FALHA: na submissão do algoritmo " //$NON-NLS-1$
						+ ALGORITHM);
				System.exit(1);
			}
			logger.info("Execução de algoritmo " //$NON-NLS-1$
					+ ALGORITHM + " submetida com sucesso");
			
			// verifica se o job foi encontrado
			JobInfo jinfo = JobServices.getJobInfo(host, token, jobId);
			if (jinfo == null) {
				logger.severe("FALHA: Job " + jobId + " não foi encontrado");
				System.exit(1);
			}
			logger.info("Job " + jobId + " encontrado");

			logger.info("Aguardando término da execução do algoritmo: "
					+ ALGORITHM);
			// Blocks until the job ends; the job info is fetched again afterwards because jinfo
			// was taken before the run finished and may hold an old status.
			JobServices.awaitJobEnd(host, token, jinfo);
			
			// busca o status do job
			jinfo = JobServices.getJobInfo(host, token, jobId);
			// obtém o resultado do job
			if (jinfo.getExitStatus() != JobInfo.ExitStatusEnum.SUCCESS) {
				logger.severe("FALHA: FALHA: na execução do algoritmo " //$NON-NLS-1$
						+ ALGORITHM + ": " + jinfo.getExitStatus());
				System.exit(1);
			} else {
				logger.info("Algoritmo " //$NON-NLS-1$
						+ ALGORITHM + " executado com sucesso.");
			}

			logger.info("Obtendo arquivo texto.");
			// Downloads the first uploaded input, not the job output, to exercise the text
			// download path.
			String textResult = FileExplorer.downloadTextFile(host, token, project, projectFolderPath, REMOTE_INPUT_FILE_1);
			// Null means an unmapped status, as for the binary download below.
			if (textResult == null) {
				logger.severe("FALHA: Erro ao fazer download de arquivo texto.");
				System.exit(1);
			}
			logger.fine("Resultado em " + REMOTE_INPUT_FILE_1 + ":\n" + textResult);

			logger.info("Obtendo arquivos binários.");
			// The returned stream stays open after downloadBinaryFile returns and is closed here
			// once copied.
			InputStream fileStream = FileExplorer.downloadBinaryFile(host, token, project, projectFolderPath, REMOTE_OUTPUT_FILE);
			if (fileStream == null) {
				logger.severe("FALHA: Erro ao fazer download de arquivo binário.");
				System.exit(1);
				// System.exit does not return, but the compiler cannot know that; this return
				// keeps flow analysis from treating fileStream as possibly null below.
				return;
			}
			try {
				// REPLACE_EXISTING lets a rerun overwrite an earlier result; the return value is
				// the number of bytes copied.
				long fileSize = Files.copy(fileStream, new File(toSaveFilePath).toPath(),
						StandardCopyOption.REPLACE_EXISTING);
				fileStream.close();
				logger.fine("Resultado em " + REMOTE_OUTPUT_FILE + ": " + fileSize + " bytes ");
			} catch (IOException e) {
				// A failed local copy is only a warning, so the run continues and can still finish
				// with status 0.
				logger.log(Level.WARNING, "Não foi possível gerar arquivo binário obtido via download.", e);
			}

			// The prefix is added to the whole path string, so "out/result.zip" becomes
			// "OUTROout/result.zip" and changes the first directory rather than the file name.
			FileExplorer.downloadLargeFile(host, token, project, projectFolderPath, REMOTE_OUTPUT_FILE,
				"OUTRO" + toSaveFilePath);
			// A failed large download throws, so the length shown is that of the saved file.
			logger.fine("Resultado em " + "OUTRO" + toSaveFilePath + ": "
				+ new File("OUTRO" + toSaveFilePath).length()
				+ " bytes ");

			logger.info("Removendo arquivos enviados e arquivo de saída.");
			logger.fine("Removendo REMOTE_INPUT_FILE_1: " + REMOTE_INPUT_FILE_1);
			// removeFile throws on 400, 403 or 404, so a file missing on the server ends the run
			// through the catch blocks.
			FileExplorer.removeFile(host, token, project, projectFolderPath, REMOTE_INPUT_FILE_1);
			logger.fine("Removendo REMOTE_INPUT_FILE_2: " + REMOTE_INPUT_FILE_2);
			FileExplorer.removeFile(host, token, project, projectFolderPath, REMOTE_INPUT_FILE_2);
			logger.fine("Removendo REMOTE_OUTPUT_FILE: " + REMOTE_OUTPUT_FILE);
			FileExplorer.removeFile(host, token, project, projectFolderPath, REMOTE_OUTPUT_FILE);
			logger.fine("Arquivos removidos com sucesso.");

			logger.info("SUCESSO: Servidor funcionando corretamente.");
			// Exiting here inside the try means the final exit(1) is reached only after a catch
			// block.
			System.exit(0);
		} catch (LoginOrPasswordNotProvidedException e) {
			logger.log(Level.SEVERE,
					"FALHA: Usuário ou senha não informados corretamente.", e);
		} catch (InvalidLoginOrPasswordException e) {
			logger.log(Level.SEVERE, "FALHA: Erro de autenticação.", e);
		} catch (ProjectOrFileNotFoundException e) {
			logger.log(Level.SEVERE, "FALHA: Projeto ou arquivo não encontrado.", e);
		} catch (PermissionException e) {
			logger.log(Level.SEVERE, "FALHA: Usuário não possui permissão de acesso ao projeto ou arquivo.", e);
		} catch (ProcessingException e) {
			// A ProcessingException wraps the underlying cause; a ConnectException means the
			// server was unreachable, and a FileNotFoundException means a file could not be
			// opened.
			String errorMsg = "Erro no acesso ao servidor.";
			if (e.getCause() != null) {
				if (e.getCause() instanceof ConnectException) {
					errorMsg = "Servidor fora do ar.";
				} else if (e.getCause() instanceof FileNotFoundException) {
					errorMsg = "Arquivo de entrada inexistente.";
				}
			}
			logger.log(Level.SEVERE, errorMsg, e);
		}
		// Reached only when one of the exceptions above was caught and logged.
		System.exit(1);
	}
}
