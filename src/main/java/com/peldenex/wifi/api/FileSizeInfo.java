package com.peldenex.wifi.api;

/**
 * What a file or folder takes on the card: its directory entries and its data clusters.
 */
public class FileSizeInfo {
	// directory entries the name needs (long-name entries and the short entry)
	public int entryCnt;
	// directory entries that fit in one cluster
	public int entryCntPerCluster;
	// data clusters of the file; 0 for a folder
	public int fileClusterCnt;
}
