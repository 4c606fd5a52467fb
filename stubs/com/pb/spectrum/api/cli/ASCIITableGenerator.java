// Stand-in for the command-line host's API: renders a JSON array as a plain ASCII table.
package com.pb.spectrum.api.cli;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ASCIITableGenerator
{
	private final List<String> titles = new ArrayList<String>();
	private final List<String> keys = new ArrayList<String>();

	public void addHeader(String title, String jsonKey)
	{
		titles.add(title);
		keys.add(jsonKey);
	}

	public String generateTable(JSONArray rows)
	{
		List<List<String>> cells = new ArrayList<List<String>>();
		cells.add(titles);
		for (int i = 0; i < rows.length(); i++)
		{
			JSONObject row = rows.getJSONObject(i);
			List<String> line = new ArrayList<String>();
			for (String key : keys)
			{
				line.add(row.has(key) ? String.valueOf(row.get(key)) : "");
			}
			cells.add(line);
		}
		int[] widths = new int[keys.size()];
		for (List<String> line : cells)
		{
			for (int c = 0; c < widths.length; c++)
			{
				widths[c] = Math.max(widths[c], line.get(c).length());
			}
		}
		StringBuilder border = new StringBuilder("+");
		for (int width : widths)
		{
			border.append(new String(new char[width + 2]).replace('\0', '-')).append('+');
		}
		StringBuilder table = new StringBuilder(border).append(System.lineSeparator());
		for (int r = 0; r < cells.size(); r++)
		{
			table.append('|');
			for (int c = 0; c < widths.length; c++)
			{
				table.append(' ').append(String.format("%-" + widths[c] + "s", cells.get(r).get(c))).append(" |");
			}
			table.append(System.lineSeparator());
			if (r == 0)
			{
				table.append(border).append(System.lineSeparator());
			}
		}
		return table.append(border).toString();
	}
}
