/*
 * retAdTag returns the tags in list order and wraps to the start, so [A, B] gives A, B, A.
 */
package com.obdanex.cgatead;

import java.util.List;

/**
 * The ad tags of one answer, handed out in turn.
 */
class AdDatas {
	private final List<String> tags;
	private int next = 0;

	AdDatas(List<String> tags) {
		this.tags = tags;
	}

	String retAdTag() {
		String tag = tags.get(next);
		next = (next + 1) % tags.size();
		return tag;
	}
}
