/*
 * ORMLite row pairing a sequence number with an experience value, with the column names held in
 * the constants. getSeq widens the stored int to a float, so callers receive whole-number floats.
 */
package com.pribenix.iriveron.data;

import com.j256.ormlite.field.DatabaseField;

@SuppressWarnings("serial")
public class TrophiesTime {
	
	public static final String SEQ = "seq";
	public static final String EXP = "exp";
	
	@DatabaseField(generatedId=true)
    int id;
	
	@DatabaseField(columnName=SEQ)
	int seq;
	@DatabaseField(columnName=EXP)
	int exp;
	
	public int getId() {
		return id;
	}
	public void setId(int Id) {
		id = Id;
	}
	public float getSeq() {
		return seq;
	}
	public void setSeq(int seq) {
		this.seq = seq;
	}
	public int getExp() {
		return exp;
	}
	public void setExp(int exp) {
		this.exp = exp;
	}
	
}
