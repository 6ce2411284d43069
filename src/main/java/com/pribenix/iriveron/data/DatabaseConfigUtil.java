/*
 * Standalone program that writes ORMLite table configuration, found from annotated classes, to
 * ormlite_config.txt.
 */
package com.pribenix.iriveron.data;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

public class DatabaseConfigUtil extends OrmLiteConfigUtil {

	public static void main(String[] args) throws Exception {
		writeConfigFile("ormlite_config.txt");
	}

}
