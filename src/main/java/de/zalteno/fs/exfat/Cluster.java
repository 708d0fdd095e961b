package de.zalteno.fs.exfat;

import java.io.IOException;

/**
 * Cluster numbers: the heap starts at cluster 2; FAT values from 0xFFFFFFF7 up (bad, end of
 * chain) and 0, 1 or -1 name no cluster.
 */
final class Cluster {

	public static final long FIRST_DATA_CLUSTER = 2;

	private static final long BAD = 0xFFFFFFF7L;

	public static boolean invalid(long cluster) {
		return cluster < FIRST_DATA_CLUSTER || cluster >= BAD;
	}

	public static void checkValid(long cluster) throws IOException {
		if (invalid(cluster)) {
			throw new IOException("bad cluster number " + cluster);
		}
	}

	public static void checkValid(long cluster, ExFatSuperBlock sb) throws IOException {
		checkValid(cluster);
		if (cluster >= sb.getClusterCount()) {
			throw new IOException("cluster " + cluster + " is past the cluster heap");
		}
	}
}
