package app.ballistics;
public class SensorState { public static final SensorState EMPTY=new SensorState(); public void set(SensorState s){} }
