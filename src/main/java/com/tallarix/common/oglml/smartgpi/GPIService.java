package com.tallarix.common.oglml.smartgpi;

public class GPIService {
	
}
