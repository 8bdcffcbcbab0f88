/*
 * Filters directory listings by file name: in EXT_MODE a name passes when it ends with the filter
 * string, in any other mode when it starts with it, and the directory is ignored.
 */
package com.talvetra.rssreader.library.utilities;

import java.io.File;
import java.io.FilenameFilter;

public class PodTempFileFilter implements FilenameFilter {
	
	public static final int EXT_MODE = 0;
	public static final int NAME_MODE = 1;
	private int mMode = EXT_MODE;
	private String mFilterName = "";
	
	public PodTempFileFilter( int mode, String filtername ){
		mMode = mode;
		mFilterName = filtername;
	}
	
	@Override
	public boolean accept(File dir, String filename) {
		boolean ret = false;
		if( mMode == EXT_MODE ){
			ret = filename.endsWith(mFilterName);
		}else{
			ret = filename.startsWith(mFilterName);
		}
		return ret;
	}

}
