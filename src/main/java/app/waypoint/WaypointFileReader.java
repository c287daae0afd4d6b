/*
 * Reads each non-blank line of a waypoint file through WaypointTypes.parseLine and appends the
 * results to a caller's list, skipping lines that parse to null.
 */
package app.waypoint;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

public class WaypointFileReader
{
	public final String path;
	public BufferedReader reader;
	
	public WaypointFileReader(String path)
	{
		this.path = path;
	}
	
	/**
	 * Returns false for a null or empty path or on any exception; a record that fails to parse
	 * ends the read there, and the waypoints already added stay in the list.
	 */
	public boolean readAll(ArrayList<Waypoint> targetList)
	{
		boolean success = true;
		
		try{
			boolean isOpen = false;
			if ((path != null) && (!path.isEmpty())) {
				reader = new BufferedReader(new FileReader(path));
				isOpen = true;
			}
			if (isOpen == false) return false;
			
			boolean activeRecord = true;
			while (activeRecord){
				// read waypoint record
				String record = reader.readLine();
				
				if (record == null){
					activeRecord = false;			// EOF
				}
				else if (!record.trim().isEmpty()) {
					Waypoint wp = WaypointTypes.parseLine(record);
					if (wp != null) targetList.add(wp);
				}
			}
		}
		catch (Exception e){
			success = false;
		}
		finally{
			// close file
			try{
				reader.close();
				reader = null;			
			}
			catch (Exception e){
			}
		}
		
		return success;
	}
}
