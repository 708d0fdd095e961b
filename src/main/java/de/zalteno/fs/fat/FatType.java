package de.zalteno.fs.fat;

/**
 * The FAT variants.
 */
public enum FatType {
	FAT12, FAT16, FAT32
}
