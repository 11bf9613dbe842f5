package com.synera.api;

/**
 * Line events. An answer of true stops the map from handing the touch on.
 */
public interface ILineListener {
	/**
	 * The chosen line and the others come in the same pair of arguments to all three events.
	 */
	public boolean onLineClick(Line bestChoosedLine, Line[] otherLine);

	public boolean onLineLongClick(Line bestChoosedLine, Line[] otherLine);

	public boolean onLineDoubleClick(Line bestChoosedLine, Line[] otherLine);
}
