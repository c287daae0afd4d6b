package app.ballistics;
public class ReadingState { }
