/*
 * Declares two file-transfer operations, each returning an Eclipse Job instead of a direct result.
 */
package com.calvetro.commons;

import java.util.List;

import org.eclipse.core.runtime.jobs.Job;

public interface FileTransferService {
	Job uploadFiles(String[] files, String remoteDirectory);
	Job downloadFiles(List<String> files, String localDirectory);
}
