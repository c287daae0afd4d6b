/*
 * Reads properties from a stream into the public Properties object, closing a non-null stream even
 * when loading fails, then reports any load failure as a generic Exception.
 */
package app.math;

import java.io.InputStream;
import java.util.Properties;

public class PropertyLoader
{
	public final Properties properties = new Properties();

	public void load(InputStream inputStream) throws Exception
	{
		boolean ok = true;

		try {
			properties.load(inputStream);
		}
		catch (Exception e) {
			ok = false;
		}
		finally {
			if (inputStream != null)
				try {
					inputStream.close();
				}
				catch (Exception e) {
					// ignore
				}
		}

		if (!ok)
			throw new Exception("Failed to load properties");
	}
}
