/*
 * ORMLite row pairing a distance threshold, stored in both miles and kilometres, with an
 * experience value; the constants name the columns. The two distances are independent fields, so a
 * caller that sets one must also set the other to keep them consistent.
 */
package com.pribenix.iriveron.data;

import com.j256.ormlite.field.DatabaseField;

@SuppressWarnings("serial")
public class TrophiesDistance {
	
	public static final String MILE = "miles";
	public static final String KM = "km";
	public static final String EXP = "exp";
	
	@DatabaseField(generatedId=true)
    int id;
	
	@DatabaseField(columnName=MILE)
	float mile;
	@DatabaseField(columnName=KM)
	float km;
	@DatabaseField(columnName=EXP)
	int exp;
	
	public int getId() {
		return id;
	}
	public void setId(int Id) {
		id = Id;
	}
	public float getMile() {
		return mile;
	}
	public void setMile(float mile) {
		this.mile = mile;
	}
	public float getKm() {
		return km;
	}
	public void setKm(float km) {
		this.km = km;
	}
	public int getExp() {
		return exp;
	}
	public void setExp(int exp) {
		this.exp = exp;
	}
	
}
