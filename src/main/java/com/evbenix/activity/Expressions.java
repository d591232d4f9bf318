/*
 * Static tables for the emoticon picker, in four pages of 24, 24, 24 and 17 entries. Each page
 * pairs an array of drawable ids with an array of text codes, and index i of one array belongs
 * with index i of the other. Any edit must keep each pair the same length and in the same order.
 */
package com.evbenix.activity;

// 表情图片和对应的代码,四页:24,24,24,17
public class Expressions {

	/**
	 * Page one holds drawables f000 to f023, and its codes are in expressionImageNames at the same
	 * indexes.
	 */
	public static int[] expressionImages = {
			R.drawable.f000, R.drawable.f001, R.drawable.f002, R.drawable.f003,
			R.drawable.f004, R.drawable.f005, R.drawable.f006, R.drawable.f007,
			R.drawable.f008, R.drawable.f009, R.drawable.f010, R.drawable.f011,
			R.drawable.f012, R.drawable.f013, R.drawable.f014, R.drawable.f015,
			R.drawable.f016, R.drawable.f017, R.drawable.f018, R.drawable.f019,
			R.drawable.f020, R.drawable.f021, R.drawable.f022, R.drawable.f023
	};

	/**
	 * Exactly 24 codes, one per drawable of page one; a code's index is its image's index.
	 */
	public static String[] expressionImageNames = {
			"/:smile", "/:grin", "/:laugh", "/:wink", "/:blush", "/:cool",
			"/:love", "/:kiss", "/:shy", "/:cry", "/:sob", "/:angry",
			"/:rage", "/:shock", "/:sleep", "/:yawn", "/:sweat", "/:dizzy",
			"/:sick", "/:silly", "/:tongue", "/:smirk", "/:proud", "/:sad"
	};

	/**
	 * Page two continues the numbering, so position i here is drawable f024 plus i, paired with
	 * expressionImageNames1 at i.
	 */
	public static int[] expressionImages1 = {
			R.drawable.f024, R.drawable.f025, R.drawable.f026, R.drawable.f027,
			R.drawable.f028, R.drawable.f029, R.drawable.f030, R.drawable.f031,
			R.drawable.f032, R.drawable.f033, R.drawable.f034, R.drawable.f035,
			R.drawable.f036, R.drawable.f037, R.drawable.f038, R.drawable.f039,
			R.drawable.f040, R.drawable.f041, R.drawable.f042, R.drawable.f043,
			R.drawable.f044, R.drawable.f045, R.drawable.f046, R.drawable.f047
	};

	/**
	 * These 24 codes must stay in the same order as the page two drawables.
	 */
	public static String[] expressionImageNames1 = {
			"/:happy", "/:giggle", "/:doubt", "/:think", "/:shh", "/:bye",
			"/:hug", "/:clap", "/:ok", "/:yes", "/:no", "/:fist",
			"/:peace", "/:thumb", "/:pray", "/:wave", "/:strong", "/:weak",
			"/:heart", "/:broken", "/:rose", "/:wilt", "/:cake", "/:gift"
	};

	/**
	 * Page three holds drawables f048 to f071, paired by index with expressionImageNames2.
	 */
	public static int[] expressionImages2 = {
			R.drawable.f048, R.drawable.f049, R.drawable.f050, R.drawable.f051,
			R.drawable.f052, R.drawable.f053, R.drawable.f054, R.drawable.f055,
			R.drawable.f056, R.drawable.f057, R.drawable.f058, R.drawable.f059,
			R.drawable.f060, R.drawable.f061, R.drawable.f062, R.drawable.f063,
			R.drawable.f064, R.drawable.f065, R.drawable.f066, R.drawable.f067,
			R.drawable.f068, R.drawable.f069, R.drawable.f070, R.drawable.f071
	};

	public static String[] expressionImageNames2 = {
			"/:sun", "/:moon", "/:star", "/:cloud", "/:rain", "/:snow",
			"/:storm", "/:coffee", "/:tea", "/:beer", "/:rice", "/:apple",
			"/:melon", "/:pig", "/:cat", "/:dog", "/:panda", "/:bomb",
			"/:knife", "/:ball", "/:music", "/:phone", "/:money", "/:bulb"
	};

	/**
	 * The last page is shorter, with 17 drawables from f072 to f088, so its code array must also
	 * hold 17.
	 */
	public static int[] expressionImages3 = {
			R.drawable.f072, R.drawable.f073, R.drawable.f074, R.drawable.f075,
			R.drawable.f076, R.drawable.f077, R.drawable.f078, R.drawable.f079,
			R.drawable.f080, R.drawable.f081, R.drawable.f082, R.drawable.f083,
			R.drawable.f084, R.drawable.f085, R.drawable.f086, R.drawable.f087,
			R.drawable.f088
	};

	/**
	 * These 17 codes match the 17 drawables of the last page, index by index.
	 */
	public static String[] expressionImageNames3 = {
			"/:ghost", "/:skull", "/:devil", "/:angel", "/:nerd", "/:hungry",
			"/:tired", "/:scared", "/:bored", "/:poop", "/:candy", "/:flower",
			"/:lips", "/:fire", "/:eye", "/:clock", "/:party"
	};
}
