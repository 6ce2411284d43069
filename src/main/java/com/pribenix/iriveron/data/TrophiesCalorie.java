/*
 * Database row pairing a calorie amount with an experience value.
 */
package com.pribenix.iriveron.data;

import com.j256.ormlite.field.DatabaseField;

public class TrophiesCalorie {
	
	/**
	 * Column names are kept as constants so that queries can use the same names as the
	 * annotations.
	 */
	public static final String CALORIE = "calorie";
	public static final String EXP = "exp";
	
	@DatabaseField(generatedId=true)
    int id;
	
	@DatabaseField(columnName=CALORIE)
	int calorie;
	@DatabaseField(columnName=EXP)
	int exp;
	
	public void setId(int Id) {
		id = Id;
	}
	public void setCalorie(int calorie) {
		this.calorie = calorie;
	}
	public void setExp(int exp) {
		this.exp = exp;
	}
	
}
