/*
 * Database row for a user's account and body data. getAgeInMonths derives an age from the stored
 * birthday string.
 */
package com.pribenix.iriveron.models;

import com.j256.ormlite.field.DatabaseField;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The person behind a UserProfile: gender ("male" or "female"), birthday ("yyyy/M/d"), height in
 * cm and weight in kg.
 */
public class User {

	/**
	 * Assigned by the database on insert.
	 */
	@DatabaseField(generatedId = true)
	int id;
	@DatabaseField
	String email;
	@DatabaseField
	String password;
	@DatabaseField
	String passwordConfirm;
	@DatabaseField
	String name;
	@DatabaseField
	String gender;
	@DatabaseField
	String birthday;
	@DatabaseField
	float height;
	@DatabaseField
	float weight;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public void setPasswordConfirm(String passwordConfirm) {
		this.passwordConfirm = passwordConfirm;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getGender() {
		return gender;
	}
	public void setGender(String gender) {
		this.gender = gender;
	}
	public String getBirthday() {
		return birthday;
	}
	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}
	public float getHeight() {
		return height;
	}
	public void setHeight(float height) {
		this.height = height;
	}
	public float getWeight() {
		return weight;
	}
	public void setWeight(float weight) {
		this.weight = weight;
	}

	/**
	 * Whole months from the birthday to today; 0 when the birthday can't be read.
	 */
	public int getAgeInMonths() {
		Calendar birth = Calendar.getInstance();
		try {
			birth.setTime(new SimpleDateFormat("yyyy/M/d", Locale.US).parse(birthday));
		} catch (ParseException e) {
			return 0;
		}
		Calendar now = Calendar.getInstance();
		// Subtracting the zero-based Calendar months from each other cancels the offset.
		int months = (now.get(Calendar.YEAR) - birth.get(Calendar.YEAR)) * 12
				+ now.get(Calendar.MONTH) - birth.get(Calendar.MONTH);
		// A month counts only once its day is reached. For a birthday on day 20 of month 5 in year
		// Y, and today on day 10 of month 5 in year Y+1, the count is 12 - 1 = 11.
		if (now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH)) {
			months--;
		}
		return months;
	}
}
