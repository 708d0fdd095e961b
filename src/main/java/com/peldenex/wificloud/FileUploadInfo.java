/*
 * Holds the local files picked for upload, the card directory they go to and a selection flag
 * array; the constructor stores the given references and the getters return them unchanged.
 */
package com.peldenex.wificloud;

import de.zalteno.fs.FsDirectory;

import java.io.File;
import java.util.List;

public class FileUploadInfo {
	private List<File> srcFileList;
	private FsDirectory srcDirectory;
	private FsDirectory destDirectory;
	private boolean[] checked;

	public FileUploadInfo(List<File> tempSrcFileList, FsDirectory tempDestDirectory, boolean[] tempChecked) {
		srcFileList = tempSrcFileList; 
		destDirectory  = tempDestDirectory;
		checked = tempChecked;
	}

	public List<File> getSrcFileList() {
		return srcFileList;
	}

	public FsDirectory getDestDir() {
		return destDirectory;
	}

	public boolean[] getChecked(){
		return checked;
	}

}
