package app.ballistics;
public class DetectionResult { public static final DetectionResult EMPTY=new DetectionResult(); public void set(DetectionResult s){} }
