package com.tallarix.swingbean;

public class PanningEventQueueHelper {
	public interface IPanDelegate {}
	public interface IPannable {}
}
