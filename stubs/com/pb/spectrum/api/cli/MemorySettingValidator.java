// Stand-in for the command-line host's API: checks a minimum/maximum memory pair given in MB.
package com.pb.spectrum.api.cli;

public class MemorySettingValidator
{
	/** Returns "" when the pair is acceptable, else the message to show. Either value may be null. */
	public static String validate(String minimum, String maximum)
	{
		String message = check("Minimum", minimum);
		if (message.isEmpty())
		{
			message = check("Maximum", maximum);
		}
		if (message.isEmpty() && minimum != null && maximum != null && Integer.parseInt(minimum) > Integer.parseInt(maximum))
		{
			message = "Minimum memory (" + minimum + "MB) may not exceed maximum memory (" + maximum + "MB)";
		}
		return message;
	}

	private static String check(String label, String value)
	{
		if (value != null && !value.matches("0*[1-9][0-9]{0,8}"))
		{
			return label + " memory must be a whole number of MB above zero: " + value;
		}
		return "";
	}
}
