/*
 * Records one timestamped Start, Stop, Pause or Resume event tied to a Workout through the foreign
 * column workout_id. The two-argument constructor stamps the current time. JSON carries only that
 * time, as UTC text under "record_at", and the event's numeric code under "workout_event_type_id".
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

public class WorkoutEvent implements Serializable {

    private static final long serialVersionUID = -6533839397543209443L;
    final static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    static {
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public static final String WORKOUT_ID = "workout_id";

    /**
     * Codes do not follow declaration order: Pause 1, Resume 2, Start 3, Stop 4. convert searches
     * linearly and returns null for an unknown code, so convert(2) gives Resume and convert(7)
     * gives null. The no-argument valueOf is separate from Enum.valueOf(String).
     */
    public enum Type {
        Start(3), Stop(4), Pause(1), Resume(2);

        Type(int v) { value = (byte) v; }

        byte valueOf() { return value; }

        public static Type convert(byte v) {
            for (Type t : Type.values()) {
                if (t.valueOf() == v) {
                    return t;
                }
            }
            return null;
        }

        byte value;
    }

    @DatabaseField(generatedId=true)
    @JsonIgnore
    int id;

    @DatabaseField
    @JsonIgnore
    Date timeStamp;

    @DatabaseField
    @JsonIgnore
    Type type;

    @DatabaseField(columnName = WORKOUT_ID, foreign=true)
    @JsonIgnore
    private Workout workout;

    /**
     * Used by ORMLite and Jackson, which fill the fields afterwards.
     */
    public WorkoutEvent() {}

    public WorkoutEvent(Workout workout, Type type) {
        this.timeStamp = new Date();
        this.workout = workout;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    @JsonBackReference("workout-workoutevent")
    public Workout getWorkout() {
        return workout;
    }

    /**
     * Requires a linked workout, whose id it reads.
     */
    @JsonIgnore
    public int getWorkoutId() {
        return workout.getWorkoutId();
    }

    @JsonProperty("record_at")
    public String getStartAt() {
        return sdf.format(timeStamp);
    }

    /**
     * Unparseable text is printed and leaves timeStamp unchanged.
     */
    @JsonProperty("record_at")
    public void setStartAt(final String time) {
        try {
            this.timeStamp = sdf.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    @JsonProperty("workout_event_type_id")
    public int getTypeAsInt() {
        return type.valueOf();
    }

    @JsonIgnore
    public Type getType() {
        return type;
    }

    void setId(int id) {
        this.id = id;
    }

    void setTimeStamp(Date timeStamp) {
        this.timeStamp = timeStamp;
    }

    @JsonIgnore
    void setType(Type type) {
        this.type = type;
    }

    /**
     * The int is cast to byte before lookup, so 300 becomes 44, and any unmatched code sets type
     * to null.
     */
    @JsonProperty("workout_event_type_id")
    void setType(int value) {
        this.type = Type.convert((byte) value);
    }

    @JsonBackReference("workout-workoutevents")
    void setWorkout(Workout workout) {
        this.workout = workout;
    }
}
