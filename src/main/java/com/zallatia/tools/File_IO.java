package com.zallatia.tools;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

public class File_IO {

	/**
	 * Lists the files of a folder in name order: key i holds a map whose "fileName" is the i-th
	 * name. A missing folder gives an empty map.
	 */
	@SuppressWarnings("rawtypes")
	public HashMap<Integer, HashMap> GetFileList(String folder) {
		HashMap<Integer, HashMap> fileList = new HashMap<Integer, HashMap>();
		File[] files = new File(folder).listFiles();
		if (files == null) return fileList;

		Arrays.sort(files);
		for (File file : files) {
			if (!file.isFile()) continue;
			HashMap<String, String> entry = new HashMap<String, String>();
			entry.put("fileName", file.getName());
			fileList.put(fileList.size(), entry);
		}
		return fileList;
	}
}
