/*
 * Holds the module name, a default bin folder and one mutable static path per pipeline tool. These
 * paths are shared by every reader in the JVM.
 */
package com.calvetro.utils;

/**
 * Application constants. The PIPELINE_* tool paths are set by UserManager after each login, from
 * the server's bin folder.
 */
public class Constants {
	/**
	 * A static final String initialised with a literal is a compile-time constant, so readers get
	 * its value inlined; after changing it, its readers must be recompiled.
	 */
	public static final String MODULE_ID = "Pipeline Manager";
	/**
	 * The server's bin folder when the server sends no SERVER_BIN_PATH.
	 */
	public static final String PIPELINE_BASE_PATH = "/opt/pipeline/bin/";

	/**
	 * None of the PIPELINE_* fields from here down is final, and static String fields start as
	 * null. Any read before they are assigned yields null, and any class can reassign them.
	 */
	public static String PIPELINE_AUGUSTUS_CONFIG;
	public static String PIPELINE_AUGUSTUS_EXE;
	public static String PIPELINE_AUGUSTUS_SCRIPT;
	public static String PIPELINE_AUGUSTUS_SCRIPT_PATH;
	public static String PIPELINE_BAMTOOLS_EXE;
	public static String PIPELINE_BESST_EXE;
	public static String PIPELINE_BLASR_EXE;
	public static String PIPELINE_BLASTALL_EXE;
	/**
	 * Like its neighbours, this field has no initialiser, so it stays null until assigned after a
	 * login.
	 */
	public static String PIPELINE_BLAST_DB_PATH;
	public static String PIPELINE_BLASTXML_EXE;
	public static String PIPELINE_BOWTIE2_EXE;
	public static String PIPELINE_BWA_EXE;
	public static String PIPELINE_CANU_EXE;
	public static String PIPELINE_CUTADAPT_PATH;
	public static String PIPELINE_EXTRACT_FASTACMD_EXE;
	public static String PIPELINE_EXTRACT_SEQUENCES_FASTA_DATABASE_EXE;
	public static String PIPELINE_FASTQ_COLLAPSER;
	public static String PIPELINE_FASTQC_PATH;
	public static String PIPELINE_FASTQ_CSV_TRIMMER;
	public static String PIPELINE_FASTQ_INTERSECT;
	public static String PIPELINE_FASTQ_MID_CLEANER;
	/**
	 * This block of fifteen FASXTOOLKIT fields is set field by field like the rest. Assigning one
	 * leaves the others as they were.
	 */
	public static String PIPELINE_FASXTOOLKIT_FASTA_CLIPPING_HISTOGRAM_EXE;
	public static String PIPELINE_FASXTOOLKIT_FASTA_FORMATTER_EXE;
	public static String PIPELINE_FASXTOOLKIT_FASTA_NUCLEOTIDES_CHANGER_EXE;
	public static String PIPELINE_FASXTOOLKIT_FASTQ_QUALITY_CHART_EXE;
	public static String PIPELINE_FASXTOOLKIT_FASTQ_QUALITY_FILTER_EXE;
	public static String PIPELINE_FASXTOOLKIT_FASTQ_TO_FASTA_EXE;
	public static String PIPELINE_FASXTOOLKIT_FASTX_ARTIFACTS_FILTER_EXE;
	public static String PIPELINE_FASXTOOLKIT_FASTX_BARCODE_SPLITTER_EXE;
	public static String PIPELINE_FASXTOOLKIT_FASTX_CLIPPER_EXE;
	public static String PIPELINE_FASXTOOLKIT_FASTX_COLLAPSER_EXE;
	public static String PIPELINE_FASXTOOLKIT_FASTX_NUCLEOTIDE_DISTRIBUTION_EXE;
	public static String PIPELINE_FASXTOOLKIT_FASTX_RENAMER_EXE;
	public static String PIPELINE_FASXTOOLKIT_FASTX_REVERSE_COMPLEMENT_EXE;
	public static String PIPELINE_FASXTOOLKIT_FASTX_STATISTICS_EXE;
	public static String PIPELINE_FASXTOOLKIT_FASTX_TRIMMER_EXE;
	public static String PIPELINE_FILTER_REDUNDANT_CSV_EXE;
	public static String PIPELINE_FORMAT_CSV_EXE;
	public static String PIPELINE_FORMATDB_EXE;
	public static String PIPELINE_GAPCLOSER_EXE;
	public static String PIPELINE_GMAP;
	public static String PIPELINE_HMM_CREATE_PROFILE_SCRIPT;
	public static String PIPELINE_HMM_DB_PATH;
	public static String PIPELINE_HMMEMIT_EXE;
	public static String PIPELINE_HMMPARSE_SCRIPT;
	public static String PIPELINE_HMMPFAM_BATCH_SCRIPT;
	public static String PIPELINE_HMMPFAM_EXE;
	public static String PIPELINE_HMMSCAN_BATCH_SCRIPT;
	public static String PIPELINE_HMMSCAN_EXE;
	public static String PIPELINE_HMMSEARCH_BATCH_SCRIPT;
	public static String PIPELINE_HMMSEARCH_EXE;
	public static String PIPELINE_INTERPRO_EXE;
	public static String PIPELINE_INTERPRO_PARSE_EXE;
	public static String PIPELINE_INTERPRO_SCRIPT;
	public static String PIPELINE_MERGE_CSV_EXE;
	public static String PIPELINE_OASES_PATH;
	public static String PIPELINE_OASES_PIPELINE_PATH;
	public static String PIPELINE_OPERALG_BIN_EXE;
	/**
	 * Unlike most fields here, this one names a folder rather than a file. A value built from it
	 * must still add the tool's file name.
	 */
	public static String PIPELINE_OPERALG_BIN_FOLDER;
	public static String PIPELINE_OPERALG_EXE;
	public static String PIPELINE_PARSE_BLAST_XML_EXE;
	public static String PIPELINE_PICARD_EXE;
	public static String PIPELINE_PLATANUS_INTERNAL_TRIM;
	public static String PIPELINE_PREPROCESSING_CSFASQ_TO_CSFASTQ_EXE;
	public static String PIPELINE_PREPROCESSING_CSFASQ_TO_FASTQ_EXE;
	public static String PIPELINE_PREPROCESSING_CSFASTA_TO_FASTQ_EXE;
	public static String PIPELINE_PREPROCESSING_FASTAQUAL_TO_FASTQ_EXE;
	public static String PIPELINE_PRINSEQ_PATH;
	public static String PIPELINE_REMOVE_REDUNDANT_SCRIPT;
	public static String PIPELINE_REVERSE_FRAME_EXE;
	/**
	 * The SOAP fields are separate entries, so each must be assigned on its own; setting one
	 * leaves the other three null.
	 */
	public static String PIPELINE_SOAP_127_EXE;
	public static String PIPELINE_SOAP_63_EXE;
	public static String PIPELINE_SOAP_TRANS_127_EXE;
	public static String PIPELINE_SOAP_TRANS_31_EXE;
	public static String PIPELINE_SPADES_EXE;
	public static String PIPELINE_TRIMMOMATIC;
	public static String PIPELINE_VELVETG_PATH;
	public static String PIPELINE_VELVETH_PATH;
}
