/*
 * Holds one snapshot of workout metrics tied to a Workout, stored by ORMLite and also read and
 * written as JSON by Jackson. The database id, the workout link and the Date itself are hidden
 * from JSON; the recording time is exchanged instead as a UTC string through getRecordedAtString
 * and setRecordedAtString. The workout accessors carry a named Jackson back reference, so the
 * parent workout is not written out again from each reading.
 */
package com.pribenix.iriveron.data;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.codehaus.jackson.annotate.JsonBackReference;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * This class is an ORMLite class for local db caching of session data and for
 * Jackson JSON/ file IO transactions.
 */
public class SensorData implements Serializable {
    public static final String WORKOUT_ID = "workout_id";
    private static final long serialVersionUID = 3084998751378436686L;

    @DatabaseField(generatedId = true)
    @JsonIgnore
    int id;

    /**
     * Stored as the workout's id in the workout_id column; a reading loaded from the database gets
     * a Workout with only that id filled in.
     */
    @DatabaseField(columnName = WORKOUT_ID, foreign = true)
    @JsonIgnore
    private Workout workout;

    @DatabaseField
    @JsonIgnore
    Date recordedAt;

    /**
     * Every metric is an int, so a fractional distance or speed must be converted by the caller
     * before it is set.
     */
    @DatabaseField
    @JsonProperty
    int duration;

    @DatabaseField
    @JsonProperty("bpm")
    int bpm;
    
    @DatabaseField
    @JsonProperty("bpm_average")
    int bpmav;
    
    @DatabaseField
    @JsonProperty("bpm_percent_max")
    int bpmmax;
    
    @DatabaseField
    @JsonProperty("cadence")
    int spm;
    
    @DatabaseField
    @JsonProperty("distance")
    int dist;
    
    @DatabaseField
    @JsonProperty("speed_miles_per_hour")
    int mph;
    
    @DatabaseField
    @JsonProperty("vo2")
    int vo2;
    
    @DatabaseField
    @JsonProperty("calorie_rate")
    int calr;
    
    @DatabaseField
    @JsonProperty("calories")
    int cal;
    
    @DatabaseField
    @JsonProperty("vo2_max")
    private int vo2Max;
    
    /**
     * The text is in UTC, as its literal Z says. One instance is shared by every SensorData.
     */
    static final SimpleDateFormat sdf = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss'Z'");
    static {
        // The zone is set once before any use; because the Z in the pattern is a quoted literal,
        // the formatter does not convert zones by itself.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public SensorData() {

    }

    public SensorData(Workout currentWorkout) {
        workout = currentWorkout;
    }

    @JsonBackReference("workout-sensorreadings")
    public Workout getWorkout() {
        return workout;
    }

    public int getId() {
        return id;
    }

    @JsonIgnore
    public int getWorkoutId() {
        // Requires an attached workout; a reading built with the no-argument constructor has none
        // until setWorkout is called.
        return workout.getWorkoutId();
    }

    @JsonProperty("recorded_on_device_at")
    public String getRecordedAtString() {
        // Requires recordedAt to be set, since formatting a null Date throws; Jackson calls this
        // when writing a reading to JSON.
        return sdf.format(recordedAt);

    }

    @JsonProperty("recorded_on_device_at")
    public void setRecordedAtString(String time) {
        // On text that does not parse, the error is printed and recordedAt keeps its previous
        // value, so JSON input with a bad time still loads.
        try {
            this.recordedAt = sdf.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public Date getRecordedAt() {
        return recordedAt;
    }

    public int getDuration() {
        return duration;
    }

    public int getBpm() {
        return bpm;
    }

	public int getBpmav() {
		return bpmav;
	}

	public int getBpmmax() {
		return bpmmax;
	}

	public int getSpm() {
		return spm;
	}

	public int getDist() {
		return dist;
	}

	public int getMph() {
		return mph;
	}

	public int getVo2() {
		return vo2;
	}

	public int getCalr() {
		return calr;
	}
	
	public int getCal() {
		return cal;
	}
	
	public int getVo2Max() {
		return vo2Max;
	}

    @JsonBackReference("workout-sensorreadings")
    public void setWorkout(Workout workout) {
        this.workout = workout;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setRecordedAt(Date recordedAt) {
        this.recordedAt = recordedAt;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setBpm(int bpm) {
        this.bpm = bpm;
    }

	public void setBpmav(int bpmav) {
		this.bpmav = bpmav;
	}

	public void setBpmmax(int bpmmax) {
		this.bpmmax = bpmmax;
	}

	public void setSpm(int spm) {
		this.spm = spm;
	}

	public void setDist(int dist) {
		this.dist = dist;
	}

	public void setMph(int mph) {
		this.mph = mph;
	}

	public void setVo2(int vo2) {
		this.vo2 = vo2;
	}

	public void setCalr(int calr) {
		this.calr = calr;
	}
	
	public void setCal(int cal) {
		this.cal = cal;
	}
	
	/**
	 * Copies the workout, recorded time, duration and id; other readings stay blank.
	 * @return shallow copy of SensorData for later persistence
	 */
    @Override
	public Object clone() {
		// Built with new rather than super.clone, so only the fields set below carry over, and a
		// field added to the class stays 0 in copies unless it is also added here.
		SensorData sensorData = new SensorData(); // workout will belong to same foreign id
		sensorData.setWorkout(this.getWorkout());
		sensorData.setRecordedAt(this.getRecordedAt());
		sensorData.setDuration(this.getDuration());
		sensorData.setId(this.getId());
		
		return sensorData;
	}
    
    public void setVo2Max(int value) {
        vo2Max = value;
    }
}
