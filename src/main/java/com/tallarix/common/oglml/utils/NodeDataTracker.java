package com.tallarix.common.oglml.utils;

public class NodeDataTracker {
	
}
