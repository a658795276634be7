/*
 * groupByFormat splits placed texts by PlacedText.getFormat, and layoutLines turns the paths of
 * one group into TextLines. Layout sorts the paths by their runs, merges copies of those runs
 * through TextRun.mergeRuns into one run for each line, and then gives every path to the merged
 * run nearest its centre.
 */
package com.solvalio.pdf.shape.group;

import com.solvalio.pdf.selection.TextRun;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Groups placed text by format and lays paths out into lines.
 */
public class ShapeUtil {

	/**
	 * Placed texts of one format, in the order they were given.
	 */
	public static class Group {
		public final String key;
		public final List<PlacedText> items = new ArrayList<PlacedText>();

		Group(String key) {
			this.key = key;
		}
	}

	/**
	 * The texts grouped by their format, the groups in the order their first text comes.
	 */
	public static List<Group> groupByFormat(List<PlacedText> texts) {
		// LinkedHashMap keeps the groups in first-seen order: formats A, B, A give A holding the
		// first and third text, then B.
		Map<String, Group> groups = new LinkedHashMap<String, Group>();
		for (PlacedText text : texts) {
			String key = text.getFormat();
			Group group = groups.get(key);
			if (group == null) {
				group = new Group(key);
				groups.put(key, group);
			}
			group.items.add(text);
		}
		return new ArrayList<Group>(groups.values());
	}

	/**
	 * Lays the paths out into lines in reading order: the paths standing on one baseline close
	 * enough together make a line, the same text drawn again at almost the same place is read once.
	 * Each path is on the line that holds its middle.
	 */
	public List<TextLine> layoutLines(List<Path> paths) {
		// A sorted copy; the caller's list keeps its order.
		List<Path> sorted = new ArrayList<Path>(paths);
		Collections.sort(sorted, new Comparator<Path>() {
			@Override
			public int compare(Path a, Path b) {
				return a.getRun().compareTo(b.getRun());
			}
		});
		Vector<TextRun> runs = new Vector<TextRun>();
		// Copies, because merging works on the runs in place.
		for (Path path : sorted)
			runs.add(path.getPlacedText().copyRun());
		Vector merged = TextRun.mergeRuns(runs, true);

		List<List<Path>> members = new ArrayList<List<Path>>();
		for (int i = 0; i < merged.size(); i++)
			members.add(new ArrayList<Path>());
		for (Path path : sorted)
			members.get(lineOf(merged, path)).add(path);

		List<TextLine> lines = new ArrayList<TextLine>();
		// Every merged run makes a line, even one no path was given to.
		for (int i = 0; i < merged.size(); i++)
			lines.add(new TextLine((TextRun) merged.get(i), members.get(i)));
		return lines;
	}

	/**
	 * The merged run that holds the start of the path, else the nearest.
	 */
	private static int lineOf(Vector merged, Path path) {
		Rectangle2D own = path.getRun().getShape().getBounds2D();
		double x = own.getCenterX();
		double y = own.getCenterY();
		int best = 0;
		double bestDistance = Double.MAX_VALUE;
		for (int i = 0; i < merged.size(); i++) {
			Rectangle2D r = ((TextRun) merged.get(i)).getShape().getBounds2D();
			double dx = Math.max(0, Math.max(r.getMinX() - x, x - r.getMaxX()));
			double dy = Math.max(0, Math.max(r.getMinY() - y, y - r.getMaxY()));
			// Squared distance is enough because it is only compared; a centre inside a run's box
			// scores 0. Strictly less keeps the earliest run on a tie.
			double d = dx * dx + dy * dy;
			if (d < bestDistance) {
				bestDistance = d;
				best = i;
			}
		}
		return best;
	}
}
