/*
 * Manages the signed-in user of a remote compute host. A new login is checked by running service
 * checks that a subclass supplies, and its connection settings are then written through the
 * abstract preference methods. After that, local folders are derived under the user's home
 * directory, and remote folder paths are derived on the host. setLogin drives the flow: it warns
 * listeners, switches the active login, then userConnectionRefresh probes chroot state, fills the
 * static tool paths in Constants and runs the subclass hook. Finally both path managers are
 * rebuilt and listeners are told on a daemon thread. A static helper also downloads database
 * settings from the host into the same preference store.
 */
package com.calvetro.users;

import com.calvetro.commons.model.ServiceStatus;
import com.calvetro.commons.model.UserLoginInfo;
import com.calvetro.commons.model.UserNotifyListener;
import com.calvetro.utils.Constants;
import com.calvetro.utils.IPrefs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Subclasses supply preference storage, the chroot probe, the service checks and a post-login
 * hook; the login sequence that ties them together lives here.
 */
public abstract class UserManager implements IPrefs {
	static final Logger LOGGER = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);
	/**
	 * Local folder layout is home/GPRO/<user>/<server URL>/<module id>/ with logs, tracks and
	 * reports below it; paths are cached as strings and change only when init runs.
	 */
	public class LocalPathManager {
		String gproLocalFolderStr;
		String userLocalFolderStr;
		String pipelineLocalFolderStr;
		String userLogFolderStr;
		String userTrackFolderStr;
		String userReportsFolderStr;

		/**
		 * Every cached path is cleared first, so after a logout only the GPRO root is set again.
		 * Folders are created one level at a time with mkdir, so each parent must exist before its
		 * child is made.
		 */
		private void init() {
			gproLocalFolderStr = null;
			userLocalFolderStr = null;
			pipelineLocalFolderStr = null;
			userLogFolderStr = null;
			userTrackFolderStr = null;
			userReportsFolderStr = null;
			String gproHomeFolderName = "GPRO";
			File userPath = new File(System.getProperty("user.home"));
			File gproLocalFolder = new File(userPath, gproHomeFolderName);
			if (!gproLocalFolder.exists()) {
				gproLocalFolder.mkdir();
			}
			gproLocalFolderStr = gproLocalFolder.getAbsolutePath();
			// Without a login the user-specific strings stay null, and the File-returning getters
			// below then throw NullPointerException from the File constructor.
			if (activeLogin != null) {
				String userAccount = activeLogin.getUserName();
				String serverName = activeLogin.getHostInfo().getServerURL();
				File userLocalFolder = new File(gproLocalFolder, userAccount);
				if (!userLocalFolder.exists()) {
					userLocalFolder.mkdir();
				}
				// The server URL becomes a folder name, so one account used on two hosts gets two
				// trees, e.g. user u1 on host h1 gives GPRO/u1/h1/<module>.
				userLocalFolder = new File(userLocalFolder, serverName);
				if (!userLocalFolder.exists()) {
					userLocalFolder.mkdir();
				}
				userLocalFolderStr = userLocalFolder.getAbsolutePath();
				File pipelineLocalFolder = new File(userLocalFolder,
						getModuleId());
				if (!pipelineLocalFolder.exists()) {
					pipelineLocalFolder.mkdir();
				}
				pipelineLocalFolderStr = pipelineLocalFolder.getAbsolutePath();
				File localFolder = new File(pipelineLocalFolder, "logs");
				if (!localFolder.exists()) {
					localFolder.mkdirs();
				}
				userLogFolderStr = localFolder.getAbsolutePath();
				localFolder = new File(pipelineLocalFolder, "tracks");
				if (!localFolder.exists()) {
					localFolder.mkdirs();
				}
				userTrackFolderStr = localFolder.getAbsolutePath();
				localFolder = new File(pipelineLocalFolder, "reports");
				if (!localFolder.exists()) {
					localFolder.mkdirs();
				}
				userReportsFolderStr = localFolder.getAbsolutePath();
			}
		}

		public File getGproHome() {
			return new File(gproLocalFolderStr);
		}

		public File getuserFolder() {
			return new File(userLocalFolderStr);
		}

		public File getModuleFolder() {
			return new File(pipelineLocalFolderStr);
		}

		/**
		 * The child is resolved under the module folder; no directory is created for it.
		 */
		public File getModuleFolder(String child) {
			return new File(pipelineLocalFolderStr, child);
		}

		public File getLogFolder() {
			return new File(userLogFolderStr);
		}

		public File getLogFolder(String child) {
			return new File(userLogFolderStr, child);
		}

		public File getTrackFolder() {
			return new File(userTrackFolderStr);
		}

		public File getTrackFolder(String child) {
			return new File(userTrackFolderStr, child);
		}

		public File getReportFolder() {
			return new File(userReportsFolderStr);
		}

		public File getReportFolder(String child) {
			return new File(userReportsFolderStr, child);
		}

	}

	/**
	 * Remote paths are plain strings that end in "/", so children are appended by concatenation;
	 * they are built from the home path reported by the server and from the chroot flag.
	 */
	public class RemotePathManager {
		String remoteUserHomePath;
		String remoteGproFolder;
		String remoteAppUserFolder;
		String remoteAppTrackFolder;
		String remoteAppLogFolder;
		String remoteUserHistoryFile;
		String remoteUserSubmittedPipelinesFolder;
		String remoteUserSubmittedProjectFolder;
		String remoteLockFolder;
		String remoteTmpFolder;

		/**
		 * Each init makes one HTTP request for the remote home path, so rebuilding these paths
		 * needs the host to be reachable.
		 */
		private void init() {
			remoteTmpFolder = null;
			remoteLockFolder = null;
			remoteUserSubmittedProjectFolder = null;
			remoteUserSubmittedPipelinesFolder = null;
			remoteUserHistoryFile = null;
			remoteAppLogFolder = null;
			remoteAppTrackFolder = null;
			remoteAppUserFolder = null;
			remoteGproFolder = null;
			remoteUserHomePath = null;
			if (activeLogin != null) {
				remoteUserHomePath = UserManager.this.getUserHomePath();
				
				// When chrooted the folder is addressed from the root without a home prefix;
				// otherwise, with home "/home/u1" and module id "M", the history file becomes
				// "/home/u1/.gpro/M/hist.hist".
				remoteGproFolder = "/.gpro/";
				if (!getIsChRooted()) {
					remoteGproFolder = remoteUserHomePath + remoteGproFolder;
				}
				remoteAppUserFolder = remoteGproFolder + getModuleId() + "/";
				remoteAppTrackFolder = remoteAppUserFolder + "track/";
				remoteAppLogFolder = remoteAppUserFolder + "logs/";
				remoteUserHistoryFile = remoteAppUserFolder + "hist.hist";
				
				remoteUserSubmittedPipelinesFolder = remoteAppUserFolder
						+ "Pipelines/";
				remoteUserSubmittedProjectFolder = remoteAppUserFolder
						+ "Projects/";
				// Lock and tmp sit directly under .gpro, so they are shared by all modules rather
				// than kept per module.
				remoteLockFolder = remoteGproFolder + "lock/";
				remoteTmpFolder = remoteGproFolder + "tmp/";
			}
		}

		public String getUserHomePath() {
			return remoteUserHomePath;
		}

		public String getRemoteGproFolder() {
			return remoteGproFolder;
		}

		public String getRemoteAppUserFolder() {
			return remoteAppUserFolder;
		}

		public String getRemoteAppTrackFolder() {
			return remoteAppTrackFolder;
		}

		public String getRemoteAppLogFolder() {
			return remoteAppLogFolder;
		}

		public String getRemoteUserHistoryFile() {
			return remoteUserHistoryFile;
		}

		public String getRemoteUserSubmittedPipelinesFolder() {
			return remoteUserSubmittedPipelinesFolder;
		}

		/**
		 * The child is appended as given, so a leading slash yields a double slash in the result.
		 */
		public String getRemoteUserSubmittedPipelinesFolder(String child) {
			return remoteUserSubmittedPipelinesFolder + child;
		}

		public String getRemoteUserSubmittedProjectFolder() {
			return remoteUserSubmittedProjectFolder;
		}

		public String getRemoteUserSubmittedProjectFolder(String child) {
			return remoteUserSubmittedProjectFolder + child;
		}

		public String getRemoteLockFolder() {
			return remoteLockFolder;
		}

		public String getRemoteTmpFolder() {
			return remoteTmpFolder;
		}

		/**
		 * Sanitize files path to be used with FTP connection
		 * 
		 * @param filePath
		 * @return
		 */
		public String sanitizeFTPFilePath(String filePath) {
			// Strips the home prefix only on chrooted hosts, e.g. "/home/u1/data/x" becomes
			// "/data/x" when the home is "/home/u1"; other paths pass through unchanged.
			if (getIsChRooted() && filePath.startsWith(remoteUserHomePath)) {
				return filePath.replaceFirst(remoteUserHomePath, "");
			}
			return filePath;
		}

		/**
		 * On chrooted hosts, turns paths into $HOME-relative form: "" gives "$HOME", "/data/x" and
		 * "data/x" both give "$HOME/data/x". If the home lookup returned "", every path starts
		 * with it and is returned unchanged.
		 */
		public String sanitizeFilePathWithTelda(String filePath) {
			if (!getIsChRooted()) {
				return filePath;
			}
			if (filePath.startsWith(remoteUserHomePath)
					|| filePath.startsWith("$HOME")) {
				return filePath;
			} else if (filePath.isEmpty()) {
				return "$HOME";
			} else if (filePath.charAt(0) == '/') {
				filePath = filePath.substring(1);
			}
			return "$HOME/" + filePath;
		}
	}

	/**
	 * Null means logged out; setLogin is the only method here that assigns it.
	 */
	protected UserLoginInfo activeLogin = null;
	/**
	 * Records whether getIsChRooted has probed the host yet; userConnectionRefresh probes again
	 * without touching this flag.
	 */
	boolean isChrootedInitilezed = false;
	/**
	 * Control the chrooting of the host server
	 */
	protected boolean ischRooted = true;
	/**
	 * Both managers are created once and reinitialised in place, so references returned by the
	 * getters remain the live objects across user changes.
	 */
	LocalPathManager localPathManager = new LocalPathManager();
	RemotePathManager hostPathManager = new RemotePathManager();
	/**
	 * Get Current user login information
	 * 
	 */

	public UserLoginInfo getUserLoginInfo() throws InvalidLoginInfoException {
		if (activeLogin == null) {
			throw new InvalidLoginInfoException();
		}
		return activeLogin;
	}

	/**
	 * Set a new Login information and notify users listeners
	 * 
	 * @param newLogin
	 * @return
	 * @throws InvalidLoginInfoException
	 * @throws IOException
	 */
	public boolean setLogin(UserLoginInfo newLogin)
			throws InvalidLoginInfoException, IOException {
		// A null login acts as a logout: listeners get userChanging and the login is cleared
		// before the exception. Path managers are not rebuilt and userChanged is not sent.
		if (newLogin == null) {
			notifyChangingListener();
			activeLogin = null;
			throw new InvalidLoginInfoException("New Login info can not be empty");
		} else if ((activeLogin != null) && activeLogin.equals(newLogin)) {
			return true;
		}
		String userName = newLogin.getUserName();
		String host = newLogin.getHostInfo().getServerURL();
		int sshPort = newLogin.getHostInfo().getSshPort();
		int ftpPort = newLogin.getHostInfo().getFtpPort();
		String password = newLogin.getPassword();
		String scheme = newLogin.getHostInfo().getScheme();
		// If any service check fails, nothing is stored, no listener is notified and the previous
		// login stays active.
		if (testConnection(newLogin)) {
			notifyChangingListener();
			// Settings are written before activeLogin switches; savePreferences is not called
			// here, so whether they persist depends on the subclass put.
			put("ssh_host", host);
			put("ssh_port", Integer.toString(sshPort));
			put("ftp_port", Integer.toString(ftpPort));
			put("ftp_scheme", scheme);
			put("ssh_user", userName);
			put("ssh_password", password);
			put("email",newLogin.getEmailAddress());
			activeLogin = newLogin;

			// The refresh runs before notifyChangedListener so chroot state, tool paths and the
			// subclass hook are ready before the path managers are rebuilt and listeners run.
			userConnectionRefresh();
			notifyChangedListener();
			return true;
		}
		return false;
	}

	protected void userConnectionRefresh() throws IOException {
		// Logs even when logged out, with empty user and host.
		echoStatus();
		if (activeLogin != null) {
			// Called directly so the chroot flag reflects the new host even if getIsChRooted
			// cached a value for an earlier one.
			chechIfRooted();
			initAppPaths();
			postLoginHandle();
		}
	}

	/**
	 * Runs on the calling thread after the Constants tool paths are set but before the path
	 * managers are rebuilt.
	 */
	protected abstract void postLoginHandle() throws IOException;

	private void echoStatus() {
		String host = "";
		String user = "";
		if (activeLogin != null) {
			// The log shows the server name, while folder paths use the server URL.
			host = activeLogin.getHostInfo().getServerName();
			user = activeLogin.getUserName();
		}
		LOGGER.log(Level.INFO, String.format("Current user is [%1$s] at %2$s",user,host));

	}

	/**
	 * The first call probes the host; later calls return the stored flag, which changes again only
	 * when userConnectionRefresh reruns the probe.
	 */
	public boolean getIsChRooted() {
		if (!isChrootedInitilezed) {
			chechIfRooted();
			isChrootedInitilezed = true;
		}
		return ischRooted;
	}

	protected abstract void chechIfRooted();

	/**
	 * A copy-on-write list lets the background notifier iterate a snapshot while listeners are
	 * added or removed from other threads.
	 */
	List<UserNotifyListener> userNotifyListeners = new CopyOnWriteArrayList<UserNotifyListener>();

	public void addUserNotiferList(UserNotifyListener listener) {
		// The listener gets its back-reference before it is added; adding the same listener twice
		// makes it receive every event twice.
		listener.setUserManager(this);
		userNotifyListeners.add(listener);
	}

	public void removeUserNotiferList(UserNotifyListener listener) {
		userNotifyListeners.remove(listener);
	}

	/**
	 * Notify Users with Change of setting
	 */

	protected void notifyChangedListener() {
		// Path managers are rebuilt on the calling thread, including the remote home request, so
		// they are ready before any listener's userChanged runs.
		localPathManager.init();
		hostPathManager.init();
		// Listeners run one after another on a single daemon thread, in registration order,
		// possibly after setLogin has returned. A listener that throws is logged, and the rest
		// still run; as a daemon, the thread does not keep the JVM alive.
		Thread backgroundThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				for (UserNotifyListener listener : userNotifyListeners) {
					try {
						listener.userChanged();
					} catch (Exception ex) {
						LOGGER.log(Level.WARNING,"notifyChangedListener : can not notify listener Object may be unavalaibe .");
					}
				}
			}
		});
		backgroundThread.setDaemon(true);
		backgroundThread.start();
	}

	/**
	 * Notify users that user is changing
	 */
	protected void notifyChangingListener() {
		// Unlike userChanged, this runs synchronously, so listeners finish before the active login
		// is switched or cleared.
		for (UserNotifyListener listener : userNotifyListeners) {
			try {
				listener.userChanging();
			} catch (Exception ex) {
				LOGGER.log(Level.WARNING,"notifyChangingListener : can not notify listener Object may be unavalaibe .");
			}
		}
	}

	/**
	 * Get home path of current user
	 * 
	 * @return
	 */
	private String getUserHomePath() {
		// Asks the host over HTTP for the home path; on any failure the stack trace is printed and
		// "" is returned. Only the connect timeout (15 s) is set, and the read timeout keeps the
		// URLConnection default.
		String userHomePath = "";
		String host = activeLogin.getHostInfo().getServerURL();
		String userName = activeLogin.getUserName();
		URL url;
		try {
			url = new URL(
					"http://"
							+ host
							+ "/gpro/gpro/"
							+ "getUserHomePath.php"
							+ "?username="+URLEncoder.encode(userName, StandardCharsets.UTF_8));
			try {
				URLConnection connection = url.openConnection();
				connection.setConnectTimeout(15000);
				BufferedReader in = new BufferedReader(new InputStreamReader(
						connection.getInputStream()));
				try {
					String linea;
					while ((linea = in.readLine()) != null) {
						if (linea.trim().isEmpty()) {
							continue;
						}
						// Each non-blank line replaces the previous one, so the last wins: a
						// response of blank line, "/home/u1", blank line gives "/home/u1". The
						// line is not trimmed, so trailing spaces are kept.
						userHomePath = linea;
					}
				} finally {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return userHomePath;
	}

	public String getModuleId() {
		// Spaces are removed so the id works as a folder name, e.g. "My Module" becomes
		// "MyModule".
		return Constants.MODULE_ID.replace(" ", "");
	}

	public LocalPathManager getLocalPathManager() {
		return localPathManager;
	}

	public RemotePathManager getHostPathManager() {
		return hostPathManager;
	}

	/**
	 * Overwrites static fields in Constants, which are shared by the whole JVM, on every login
	 * refresh, so they hold the bin path of the last login. Names are concatenated straight onto
	 * binPath, so most entries need it to end with "/". Entries with a "php ", "perl ", "python "
	 * or "java" prefix are command strings, not file paths. bamtools and runBESST are bare names
	 * independent of binPath, and the two SOAPdenovo-Trans entries start with a space.
	 */
	private void initAppPaths() {
		String binPath = getBinPath(this);
		Constants.PIPELINE_AUGUSTUS_CONFIG = binPath + "/augustus_config";
		Constants.PIPELINE_AUGUSTUS_EXE = binPath + "augustus";
		Constants.PIPELINE_AUGUSTUS_SCRIPT = binPath + "augustusBatch.jar";
		Constants.PIPELINE_AUGUSTUS_SCRIPT_PATH = binPath
				+ "augustus_scripts";
		Constants.PIPELINE_BAMTOOLS_EXE = "bamtools";
		Constants.PIPELINE_BESST_EXE = "runBESST";
		Constants.PIPELINE_BLASR_EXE = binPath + "blasr";
		Constants.PIPELINE_BLASTALL_EXE = binPath + "blastall";
		Constants.PIPELINE_BLAST_DB_PATH = binPath + "database/blast";
		Constants.PIPELINE_BLASTXML_EXE = binPath + "blastxml.php";
		Constants.PIPELINE_BOWTIE2_EXE = binPath + "bowtie2";
		Constants.PIPELINE_BWA_EXE = binPath + "bwa";
		Constants.PIPELINE_CANU_EXE = binPath + "canu";
		Constants.PIPELINE_CUTADAPT_PATH = binPath + "cutadapt";
		Constants.PIPELINE_EXTRACT_FASTACMD_EXE = "php " + binPath
				+ "ExtractFastacmd.php";
		Constants.PIPELINE_EXTRACT_SEQUENCES_FASTA_DATABASE_EXE = "php "
				+ binPath + "ExtractSequences.php";
		Constants.PIPELINE_FASTQ_COLLAPSER = "java -jar "
				+ binPath + "FastqCollapser.jar";
		Constants.PIPELINE_FASTQC_PATH = binPath + "fastqc";
		Constants.PIPELINE_FASTQ_CSV_TRIMMER = "java -jar "
				+ binPath + "FastqCsvTrimmer.jar";
		Constants.PIPELINE_FASTQ_INTERSECT = "java -Xmx10000m -jar "
				+ binPath + "FastqIntersect.jar";
		Constants.PIPELINE_FASTQ_MID_CLEANER = "java -jar "
				+ binPath + "FastqMidCleaner.jar";
		Constants.PIPELINE_FASXTOOLKIT_FASTA_CLIPPING_HISTOGRAM_EXE = "perl "
				+ binPath + "fasta_clipping_histogram.pl";
		Constants.PIPELINE_FASXTOOLKIT_FASTA_FORMATTER_EXE = binPath
				+ "fasta_formatter";
		Constants.PIPELINE_FASXTOOLKIT_FASTA_NUCLEOTIDES_CHANGER_EXE = binPath
				+ "fasta_nucleotide_changer";
		Constants.PIPELINE_FASXTOOLKIT_FASTQ_QUALITY_CHART_EXE = binPath
				+ "fastq_quality_boxplot_graph.sh";
		Constants.PIPELINE_FASXTOOLKIT_FASTQ_QUALITY_FILTER_EXE = binPath
				+ "fastq_quality_filter";
		Constants.PIPELINE_FASXTOOLKIT_FASTQ_TO_FASTA_EXE = binPath
				+ "fastq_to_fasta";
		Constants.PIPELINE_FASXTOOLKIT_FASTX_ARTIFACTS_FILTER_EXE = binPath
				+ "fastx_artifacts_filter";
		Constants.PIPELINE_FASXTOOLKIT_FASTX_BARCODE_SPLITTER_EXE = "perl "
				+ binPath + "fastx_barcode_splitter.pl";
		Constants.PIPELINE_FASXTOOLKIT_FASTX_CLIPPER_EXE = binPath
				+ "fastx_clipper";
		Constants.PIPELINE_FASXTOOLKIT_FASTX_COLLAPSER_EXE = binPath
				+ "fastx_collapser";
		Constants.PIPELINE_FASXTOOLKIT_FASTX_NUCLEOTIDE_DISTRIBUTION_EXE = binPath
				+ "fastx_nucleotide_distribution_graph.sh";
		Constants.PIPELINE_FASXTOOLKIT_FASTX_RENAMER_EXE = binPath
				+ "fastx_renamer";
		Constants.PIPELINE_FASXTOOLKIT_FASTX_REVERSE_COMPLEMENT_EXE = binPath
				+ "fastx_reverse_complement";
		Constants.PIPELINE_FASXTOOLKIT_FASTX_STATISTICS_EXE = binPath
				+ "fastx_quality_stats";
		Constants.PIPELINE_FASXTOOLKIT_FASTX_TRIMMER_EXE = binPath
				+ "fastx_trimmer";

		Constants.PIPELINE_FILTER_REDUNDANT_CSV_EXE = "java -jar "
				+ binPath + "removeRedundantCsv.jar";
		Constants.PIPELINE_FORMAT_CSV_EXE = "php " + binPath
				+ "process_multi_hsp_csv.php";
		Constants.PIPELINE_FORMATDB_EXE = binPath + "formatdb";
		Constants.PIPELINE_GAPCLOSER_EXE = binPath + "GapCloser";
		Constants.PIPELINE_GMAP = binPath  + "gmap";
		Constants.PIPELINE_HMM_CREATE_PROFILE_SCRIPT = binPath
				+ "pipelineHmm.php";
		Constants.PIPELINE_HMM_DB_PATH = binPath + "database/hmm";
		Constants.PIPELINE_HMMEMIT_EXE = binPath + "hmmemit";
		Constants.PIPELINE_HMMPARSE_SCRIPT = binPath + "HMM3Parser.jar";
		Constants.PIPELINE_HMMPFAM_BATCH_SCRIPT = binPath
				+ "hmmPfamBatch.php";
		Constants.PIPELINE_HMMPFAM_EXE = binPath + "hmmpfam";
		Constants.PIPELINE_HMMSCAN_BATCH_SCRIPT = binPath + "HMMScanBatch.jar";
		Constants.PIPELINE_HMMSCAN_EXE = binPath + "hmmscan";
		Constants.PIPELINE_HMMSEARCH_BATCH_SCRIPT = binPath
				+ "HMMSearchBatch.jar";
		Constants.PIPELINE_HMMSEARCH_EXE = binPath + "hmmsearch";
		Constants.PIPELINE_INTERPRO_EXE = binPath + "iprscan/bin/iprscan";
		Constants.PIPELINE_INTERPRO_PARSE_EXE = binPath + "InterproParser.jar";
		Constants.PIPELINE_INTERPRO_SCRIPT = binPath + "InterProLauncher.jar";
		Constants.PIPELINE_MERGE_CSV_EXE = "php "
				+ binPath + "merge_csv.php";
		Constants.PIPELINE_OASES_PATH = binPath + "oases";
		Constants.PIPELINE_OASES_PIPELINE_PATH = binPath
				+ "oases_pipeline.py";
		Constants.PIPELINE_OPERALG_BIN_EXE = binPath + "OPERA-LG";
		Constants.PIPELINE_OPERALG_BIN_FOLDER = binPath + "opera_bin";
		Constants.PIPELINE_OPERALG_EXE = "perl "
				+ binPath + "OPERA-long-read.pl";
		Constants.PIPELINE_PARSE_BLAST_XML_EXE = "php " + binPath
				+ "ParseBlastXml.php";
		Constants.PIPELINE_PICARD_EXE = "java -Xmx4g -jar " + binPath
				+ "picard.jar";
		Constants.PIPELINE_PLATANUS_INTERNAL_TRIM = binPath
				+ "platanus_internal_trim";
		Constants.PIPELINE_PREPROCESSING_CSFASQ_TO_CSFASTQ_EXE = binPath
				+ "solid2fastq";
		Constants.PIPELINE_PREPROCESSING_CSFASQ_TO_FASTQ_EXE = binPath
				+ "csFastq2fastq.sh";
		Constants.PIPELINE_PREPROCESSING_CSFASTA_TO_FASTQ_EXE = binPath
				+ "csFasta_qual2fastq.sh";
		Constants.PIPELINE_PREPROCESSING_FASTAQUAL_TO_FASTQ_EXE = binPath
				+ "fastaQual2fastq.pl";
		Constants.PIPELINE_PRINSEQ_PATH = "perl " + binPath
				+ "prinseq-lite.pl";
		Constants.PIPELINE_REMOVE_REDUNDANT_SCRIPT = binPath
				+ "removeRedundantCsv.jar";
		Constants.PIPELINE_REVERSE_FRAME_EXE = "php "
				+ binPath + "reverse_sequences_with_frame.php";
		Constants.PIPELINE_SOAP_127_EXE = binPath + "SOAPdenovo-127mer";
		Constants.PIPELINE_SOAP_63_EXE = binPath + "SOAPdenovo-63mer";
		Constants.PIPELINE_SOAP_TRANS_127_EXE = " " + binPath
				+ "SOAPdenovo-Trans-127mer";
		Constants.PIPELINE_SOAP_TRANS_31_EXE = " " + binPath
				+ "SOAPdenovo-Trans-31mer";
		Constants.PIPELINE_SPADES_EXE = "python " + binPath + "spades.py";
		Constants.PIPELINE_TRIMMOMATIC = "java -jar "
				+ binPath + "trimmomatic.jar";
		Constants.PIPELINE_VELVETG_PATH = binPath + "velvetg";
		Constants.PIPELINE_VELVETH_PATH = binPath + "velveth";
	}

	/**
	 * Test the connection to the host
	 * 
	 * @param userLogin
	 * @return
	 */
	public boolean testConnection(UserLoginInfo userLogin) {
		// A null login returns false without calling the subclass.
		if (userLogin != null) {
			List<ServiceStatus> services = getCheckStatus(userLogin);
			return checkServices(services);
		}
		return false;
	}

	public abstract List<ServiceStatus> getCheckStatus(UserLoginInfo userLogin);

	/**
	 * Checks run in list order and stop at the first failure. An exception from a check, or a null
	 * list, counts as failure, and an empty list passes.
	 */
	private boolean checkServices(List<ServiceStatus> services) {
		try {
			for (ServiceStatus ss : services) {
				boolean status = ss.runCheck();
				if (!status) {
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace(System.err);
			return false;
		}
		return true;
	}

	/**
	 * Test the connection of the current user
	 * 
	 * @return
	 */
	public boolean testConnection() {
		// Returns false when nobody is logged in.
		if (activeLogin != null) {
			return testConnection(activeLogin);
		}
		return false;
	}

	/**
	 * 
	 * @return Verify that a user is login
	 */
	public boolean isLogin() {
		if (activeLogin == null) {
			return false;
		}
		return true;
	}

	/**
	 * 
	 * @return the bin path
	 */
	public String getBinPath() {
		return getBinPath(this);
	}

	/**
	 * Falls back to PIPELINE_BASE_PATH both when the key is absent, through the default, and when
	 * the stored value is empty or null.
	 */
	public static String getBinPath(UserManager userManager) {
		String downloaded_bin_path = userManager.get(
				"SERVER_BIN_PATH", Constants.PIPELINE_BASE_PATH);
		if (downloaded_bin_path != null && !downloaded_bin_path.isEmpty()) {
			return downloaded_bin_path;
		}
		return Constants.PIPELINE_BASE_PATH;
	}

	public static void fetchDatabaseSettings(UserManager preferences,
			String host, String user, String hash) throws IOException {
		// The hash is lowercased before encoding. The request is a plain HTTP GET with a 30 s
		// connect timeout, and any I/O failure propagates to the caller.
		URL url = new URL("http://" + host + "/" + "gpro/db_settings/db_connection.php"
				+ "?user=" + URLEncoder.encode(user, StandardCharsets.UTF_8)
				+ "&pass=" + URLEncoder.encode(hash.toLowerCase(), StandardCharsets.UTF_8));

		URLConnection urlConn = url.openConnection();
		urlConn.setConnectTimeout(30000);

		BufferedReader in = new BufferedReader(new InputStreamReader(
				urlConn.getInputStream()));
		try {
			// parsing settings returned by the server
			preferences.put("PBS", "NO");
			preferences.put(
					"ssh_home_prefix",
					"home");

			String line;
			while ((line = in.readLine()) != null) {
				if (line.isEmpty()) {
					continue;
				}
				// parts only identifies the key: "DB_HOST:db:5432" stores "db:5432", because
				// setting keeps the colons. A known key with no colon, or DEMO_MODE or EXPIRES_ON
				// with an empty value, throws ArrayIndexOutOfBoundsException and stops parsing.
				// Unknown keys are ignored, and when a key repeats the last line wins.
				String[] parts = line.split(":");
				// setting keeps the colons of a value, and an empty value; DEMO_MODE and EXPIRES_ON keep their first field
				String[] setting = line.split(":", 2);
				// the database password is not echoed to the console
				System.out.println("line: " + (parts[0].equals("DB_PASS") ? "DB_PASS:***" : line));
				if (parts[0].equals("DB_HOST")) {
					preferences.put("DB_HOST", setting[1]);
				} else if (parts[0].equals("DB_USER")) {
					preferences.put("DB_USER", setting[1]);
				} else if (parts[0].equals("DB_PASS")) {
					preferences.put("DB_PASS", setting[1]);
				} else if (parts[0].equals("DB_PIPELINE")) {
					preferences.put("DB_PIPELINE", setting[1]);
				} else if (parts[0].equals("DB_TAXONOMY")) {
					preferences.put("DB_TAXONOMY", setting[1]);
				} else if (parts[0].equals("DB_COG")) {
					preferences.put("DB_COG", setting[1]);
				} else if (parts[0].equals("DB_KOG")) {
					preferences.put("DB_KOG", setting[1]);
				} else if (parts[0].equals("DB_ORTHOMCL")) {
					preferences.put("DB_ORTHOMCL", setting[1]);
				} else if (parts[0].equals("PBS")) {
					preferences.put("PBS",setting[1]);
				} else if (parts[0].equals("ssh_home_prefix")) {
					preferences.put("ssh_home_prefix",setting[1]);
				}
				 else if (parts[0].equals("MAX_PROCESSES")) {
					preferences.put("MAX_PROCESSES",setting[1]);
				}else if (parts[0].equals("SERVER_BIN_PATH")) {
					preferences.put("SERVER_BIN_PATH",setting[1]);
				}else if (parts[0].equals("DEMO_MODE")) {
					preferences.put("DEMO_MODE",parts[1]);
				}else if (parts[0].equals("DEFAULT_NUMBER_PROCESSES")) {
					preferences.put("DEFAULT_NUMBER_PROCESSES",setting[1]);
				}else if (parts[0].equals("EXPIRES_ON")) {
					preferences.put("EXPIRES_ON",parts[1]);
				}
			}

		} finally {
			in.close();
		}
		// Prints "" when the response had no EXPIRES_ON line.
		System.out.println("expires_on: " + preferences.get("EXPIRES_ON", "") + "\n");

	}

	/**
	 * Implementations must return defaultValue for missing keys, since getBinPath relies on that
	 * fallback.
	 */
	@Override
	public abstract String get(String key, String defaultValue);

	public abstract void put(String key, String value);

	public abstract void savePreferences();
}
