package com.calvetro.commons;

import com.calvetro.commons.model.FTPHelper;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * Moves files one by one through the injected FTPHelper, each transfer in a scheduled Job. The
 * Job ends OK when every file arrived, CANCEL when its monitor was cancelled, and ERROR naming
 * the first file that did not arrive.
 */
@Creatable
public class FileTransferServiceImpl implements FileTransferService {
	static final String PLUGIN_ID = "com.calvetro.commons";

	FTPHelper ftpHelper;

	@Inject
	public void setFTPHelper(FTPHelper ftpHelper) {
		this.ftpHelper = ftpHelper;
	}

	@Override
	public Job uploadFiles(String[] files, String remoteDirectory) {
		return transfer("Uploading files", Arrays.asList(files), remoteDirectory, true);
	}

	@Override
	public Job downloadFiles(List<String> files, String localDirectory) {
		return transfer("Downloading files", files, localDirectory, false);
	}

	private Job transfer(String name, final List<String> files, final String destination, final boolean upload) {
		Job job = new Job(name) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				monitor.beginTask(getName(), files.size());
				for (String file : files) {
					String error = "Cannot transfer " + file;
					try {
						boolean arrived = upload ? ftpHelper.uploadFile(file, destination, monitor)
								: ftpHelper.downloadFile(file, destination, monitor);
						if (monitor.isCanceled()) {
							return Status.CANCEL_STATUS;
						}
						if (!arrived) {
							return new Status(IStatus.ERROR, PLUGIN_ID, error);
						}
					} catch (IOException e) {
						return new Status(IStatus.ERROR, PLUGIN_ID, error, e);
					}
					monitor.worked(1);
				}
				monitor.done();
				return Status.OK_STATUS;
			}
		};
		job.schedule();
		return job;
	}
}
