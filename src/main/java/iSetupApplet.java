import java.applet.Applet;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * init copies the five support classes and iSetupNI.dll out of the applet jar and loads the DLL.
 * Open waits for init, runs Update and player creation once each, then opens the product. Most
 * failures are reported through LastError and ErrorDescription rather than thrown.
 */
public class iSetupApplet extends Applet
{
	// privates
	private class ISUncompress
	{
		private String outDir;

		public ISUncompress(String Destination) throws Exception
		{
			// Null or empty destinations are rejected up front, so extract always has a directory
			// prefix.
			if ((Destination == null) || (Destination.length() <=0))
				throw new Exception("Invalid Destination");

			outDir = Destination;
		}

		// Return 0 if successful, otherwise throw an exception
		public int extract(String CompressedFile) throws Exception

		{
			try {
				
				// Reading the zip and writing into outDir both need file access in the browser
				// sandbox.
				netscape.security.PrivilegeManager.enablePrivilege( "UniversalFileAccess" );
			
				// Sizes are gathered from the central directory first, because ZipInputStream
				// reports -1 for entries whose size is stored after their data.
				Hashtable size = new Hashtable();
	
				if ((CompressedFile == null) || (CompressedFile.length() <=0))
					throw new Exception("Invalid compressed file");

 				ZipFile zfile = new ZipFile(CompressedFile);
				// get a list of files in the zip file
				Enumeration list = zfile.entries();
				while(list.hasMoreElements()) {
					ZipEntry ze = (ZipEntry) list.nextElement();
					size.put( ze.getName(), new Integer( (int) ze.getSize() ) );
				}
				zfile.close();
	
				FileInputStream in = new FileInputStream(new File( CompressedFile ));
					
				ZipInputStream zin = new ZipInputStream(new BufferedInputStream(in));
				ZipEntry entry;
	
				while ((entry = zin.getNextEntry()) != null) 
				{
					int buffSize = (int) entry.getSize();
	
					// Size unknown in the stream, use the one from the zip directory
					if (buffSize == -1)
						buffSize = ( (Integer) size.get( entry.getName() ) ).intValue();
	
					byte[] buffer = new byte[buffSize];
					
					// The filename may be hierarchcal so we have to strip off the directories
					String filename = entry.getName();
					// Entries are flattened into outDir. For "lib/sub\\a.dll" this keeps "a.dll";
					// with no separator both indexes are -1, so the whole name is kept. Same-named
					// entries in different folders overwrite one another.
					filename = filename.substring( Math.max( filename.lastIndexOf( "\\" ), filename.lastIndexOf( "/" ) ) + 1 );
	
					String outputFile = outDir + "\\" + filename;
	
					FileOutputStream out = new FileOutputStream( new File ( outputFile ) );
					BufferedOutputStream bufferedOut = new BufferedOutputStream(out);
	
	
					int n = 0;
					int total = 0 ;
	
					// read (n) number of bytes into the buffer
					while (buffSize - total > 0)
					{
						n = zin.read(buffer, total, buffSize - total);
	
						if (n == -1)
							break;
	
						total += n;
					}
	
					bufferedOut.write(buffer);
	
					bufferedOut.close();
	
					zin.closeEntry();
				}
	
				in.close();
				zin.close();
			}
			catch (Exception e) { throw e; }
                return 0;
		}
	}


	/**************************************************************************************************
	*  C O N S T S
	**************************************************************************************************/
	private final	int	ERROR_CODE = -2147186688;  // If the high bit is set then it is a failure, not success

	/**************************************************************************************************
	*  P R O P E R T I E S
	**************************************************************************************************/
	// PUBLIC
	public 			String	NetscapeJavaClassesPath  = "";
	public			String	NetscapeJavaBinPath 	 = "";

	// PRIVATE
	private	 		boolean	bUpdateDone 			 = false;
	private  		boolean	bCreatePlayerDone 		 = false;
	/**
	 * Open polls this in a sleep loop while init may still be running. Every exit from init sets
	 * it, including failures, so Open stops waiting.
	 */
	private volatile	boolean	bDoneInitialized 		 = false;
	private  		boolean	bPermissionsGranted 	 = false;  // We need to know if we have permissions

	/**
	 * Counts init and start calls; start uses it to tell the browser's first start from later
	 * ones.
	 */
	private			int		ninit;

	// Exception stuff
	public			int		LastError;
	/**
	 * 0 on success. Otherwise ERROR_CODE plus a stage offset: +1 init, +2 Update, +3 player
	 * creation, +4 Open, +5 interrupted wait. After a successful open it holds the player's
	 * nLastError.
	 */
	public			String	ErrorDescription 		 = "";


	/**************************************************************************************************
	*  S T A T I C S
	**************************************************************************************************/
	public static ISPlayer Player;

	/**************************************************************************************************
	*  P U B L I C   F U N C T I O N S
	**************************************************************************************************/
	public void init()
	{
		
		ninit++;

		
		// Grab some stuff from Netscape at runtime
		try
		{
			// Grap the signer and it's security context vars.
			netscape.security.PrivilegeManager.enablePrivilege( "Netcaster" /* "get signed perms" */ );
		}
		catch( netscape.security.ForbiddenTargetException fte )
		{
			// Update our last error (exception)
			
			LastError			= ERROR_CODE; 
			ErrorDescription 	= "No permissions were granted.";

			bDoneInitialized 	= true;
			
			return;
		}

		// Permissions were granted
		bPermissionsGranted = true;

		try
		{
			// Get some java path info
			NetscapeJavaClassesPath = NetscapeJavaClassesDir();
			// The bin path is derived from the classes path, so both depend on the class path
			// lookup.
			NetscapeJavaBinPath 	= NetscapeJavaBinDir( NetscapeJavaClassesPath );

			// Now let's extract some essential iSetup bits
			showStatus( "Please wait while the applet is initializing." );

			// ISUpdate
			if ( ExtractFromAppletJar( "ISUpdate.class", NetscapeJavaClassesPath + 
						               "ISUpdate.class" ) == -1 )
				throw new Error( "Failed to extract ISUpdate.class" );

			// ISPlayer
			if ( ExtractFromAppletJar( "ISPlayer.class", NetscapeJavaClassesPath + 
						               "ISPlayer.class" ) == -1 )
				throw new Error( "Failed to extract ISPlayer.class" );

			// ISEther
			if ( ExtractFromAppletJar( "ISEther.class", NetscapeJavaClassesPath + 
							           "ISEther.class" ) == -1 )
				throw new Error( "Failed to extract ISEther.class" );

			// IEFeatures
			if ( ExtractFromAppletJar( "IEFeatures.class", NetscapeJavaClassesPath + 
						               "IEFeatures.class" ) == -1 )
				throw new Error( "Failed to extract IEFeatures.class" );

			// IEFeature
			if ( ExtractFromAppletJar( "IEFeature.class", NetscapeJavaClassesPath + 
						               "IEFeature.class" ) == -1 )
				throw new Error( "Failed to extract IEFeature.class" );

			// Make sure we are the most up-to-date with the dll
			ExtractFromAppletJar( "iSetupNI.dll", NetscapeJavaBinPath + 
						          "\\" + "iSetupNI.dll" );

			// The DLL copy result is not checked. If the resource is missing, a DLL already in bin
			// is loaded instead. System.load needs this absolute path.
			System.load( NetscapeJavaBinPath + "\\" + "iSetupNI.dll" );
		}

		catch ( java.lang.Exception e ) {
			LastError        = ERROR_CODE + 1;
			ErrorDescription = e.toString();
			showStatus( "Applet error." );
			bDoneInitialized = true;
			return;
		}
		catch ( Error ee ) {
			LastError 		 = ERROR_CODE + 1;
			ErrorDescription = ee.toString();
			showStatus( "Applet error." );
			bDoneInitialized = true;
			return;
		}

		// If here then have initialized
		LastError        = 0;
		ErrorDescription = "";

		showStatus( "Applet is ready." );
		bDoneInitialized = true;
	}

	// Retries init() when permissions were not granted.
	public void start()
	{
		if ( bPermissionsGranted )	// We have permissions
		{
			// Do nothing
		}
		else	// We don't have permissions
		{
			// The browser runs init then start, so ninit is 1 on the first start and init is not
			// repeated. On later starts it is 2 or more, so init is retried while permissions are
			// missing.
			if ( ninit != 1 ) 	// First time through we've already called init() from the browser.
				init();
		}

		ninit++;
	}


	// Downloads and installs iSetup when NeedToUpdate() reports that it is needed.
	public boolean Update()
	{
		// Get some permissions
		netscape.security.PrivilegeManager.enablePrivilege( "Netcaster" /* "get signed perms" */ );

		try
		{
			// Grab the applet param
			String			strVer = getParameter( "iSetupVer" );
			
			if ( strVer == null )
				strVer = "0,0,0,0";

			ISUpdate update = new ISUpdate();

			if ( update.NeedToUpdate( strVer ) )
			{
				// Download isetup.zip from the code base
				String strFileUrl = getCodeBase().toString();

				// The code base may lack a trailing slash; without one the zip name would be glued
				// onto the last path segment.
				if (!strFileUrl.endsWith("/")) {
	  				 strFileUrl = strFileUrl + "/";
				}
				strFileUrl = strFileUrl + "isetup.zip";

				// Go update
				if (!downloadFile(strFileUrl, NetscapeJavaBinPath + "\\"  + "iSetup.zip"))
					throw new Error("Unable to download iSetup");
				// Now uncompress the isetup.zip from the bin dir
				ISUncompress isCmp = new ISUncompress( NetscapeJavaBinPath );
				// The archive and its extracted files share the bin directory.
				isCmp.extract(NetscapeJavaBinPath + "\\"	+ "iSetup.zip");

				if (!update.InstalliSetup( NetscapeJavaBinPath ))
					throw new Error("Unable to install iSetup");
			}

		}
		catch ( Exception e ) { LastError = ERROR_CODE + 2; ErrorDescription = e.toString(); return false; }
		catch ( Error ee ) { LastError = ERROR_CODE + 2; ErrorDescription = ee.toString(); return false; }

		// If here everything was fine
		LastError	     = 0;
		ErrorDescription = "";

		// Set only on success, so a failed Update is attempted again on the next Open.
		bUpdateDone 	 = true;

		return true;
	}


	// Open
	public ISEther Open(String strEtherFileToOpen)
	{
		// Wait until we are done initializing....
		
		long ndelay = 0;

		// Waits at most 60 seconds, polling once per second.
		while ( ! bDoneInitialized && ( ndelay < 60000 ) )
		{
			try
			{
				Thread.sleep( 1000 );	// sleep 1 seconds

				ndelay += 1000;
			}
			catch ( Exception e )
			{
				  LastError 	   = ERROR_CODE + 5;
				  ErrorDescription = e.toString();

				  return null;
			}
		}

		// Still not initialized
		if ( ! bDoneInitialized )
			throw new Error("Applet not initalized");

		// Ask for permissions
		netscape.security.PrivilegeManager.enablePrivilege( "Netcaster" /* "get signed perms" */ );

		if ( !bUpdateDone )
			if ( ! Update() )
				return null;

		if ( !bCreatePlayerDone )
		{
			try
			{
				// Create the player for local install
				Player = new ISPlayer();
				
				Player.Initialize();
				
				// Open copies this field into LastError after each open.
				Player.nLastError = 0;
			}
			catch ( Exception e ) { LastError = ERROR_CODE + 3; ErrorDescription = e.toString(); return null; }
			catch ( Error e ) { LastError = ERROR_CODE + 3; ErrorDescription = e.toString(); return null; }

			// If here everything was fine
			LastError        = 0;
			ErrorDescription = "";

			bCreatePlayerDone = true;
		}

		// Do a player.open() on this iSetupNI.ether
		ISEther ieth = null;

		try { 
			ieth = Player.Open( strEtherFileToOpen );
			// ErrorDescription is left as it was; only the code comes from the player.
			LastError = Player.nLastError;
		}
		catch ( Exception e ) { LastError = ERROR_CODE + 4; ErrorDescription = e.toString(); ieth = null; } 
		catch ( Error e ) { LastError = ERROR_CODE + 4; ErrorDescription = e.toString(); ieth = null; } 

		return ieth;
	}

	/***********************************************************************************************
	*  P R I V A T E   H E L P E R   M E T H O D S
	***********************************************************************************************/
	private int ExtractFromAppletJar( String whatToExtract, String extractTo ) 
	{
		netscape.security.PrivilegeManager.enablePrivilege( "Netcaster" /* "get signed perms" */ );

		int			i = 0;
		// The name resolves against this class's package, which is the default one, so it looks at
		// the jar root.
		InputStream in = getClass().getResourceAsStream( whatToExtract );
		// Returning before opening the output leaves any existing file at extractTo untouched.
		if ( in == null ) return -1;
		// Both streams close even when the byte-by-byte copy fails.
		try ( in; FileOutputStream out = new FileOutputStream( new File( extractTo ) ) )
		{
			while ((i = in.read()) != -1) 
			{
				out.write(i);
			}
		}
	    catch (java.lang.Exception e) { 		return -1; }

		return 0;
	}


	private boolean downloadFile(String fileURL, String destName)
	{
		// Enable file access for writing
		netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");

		try
		{
			URL urlObj = new URL(fileURL);
			urlObj.openConnection();
		
			// Open input to app	
			InputStream in = urlObj.openStream();

	        // Now write out the binary file; both streams close on leaving
			try ( in; FileOutputStream out = new FileOutputStream(new File(destName)) )
			{
				int  ch = 0;

			    while ((ch = in.read()) != -1)
				{
					out.write(ch);
	            }
			}
		}
		catch (java.lang.Exception e) { 
			// Every failure surfaces as an Error, so this method never returns false; Update
			// catches it.
			throw new Error(e.toString());
		}

		return true;
	}

	private String NetscapeJavaClassesDir()
	{
		String		strNetscapeJavaClassDir = "";
		
		netscape.security.PrivilegeManager.enablePrivilege( "UniversalPropertyRead" );

		String strJavaClassPath = System.getProperty( "java.class.path" );
	    String strPathSeparator = System.getProperty( "path.separator" );
	    String strFileSeparator = System.getProperty( "file.separator" );

		String strJavaClasses = "java" + strFileSeparator + "classes";

		// Takes the first entry ending in java<sep>classes. If none matches, the last entry is
		// used, and an empty class path yields just the separator.
		StringTokenizer st = new StringTokenizer( strJavaClassPath, strPathSeparator );

		while ( st.hasMoreElements() )
		{
			strNetscapeJavaClassDir = st.nextToken();

			if ( strNetscapeJavaClassDir.endsWith( strJavaClasses ) )
				break;
		}

		// For "C:\\x\\java\\classes" this returns "C:\\x\\java\\classes\\", ready for file names
		// to be appended.
		strNetscapeJavaClassDir += strFileSeparator;

		return strNetscapeJavaClassDir;
	}
	
	private String NetscapeJavaBinDir( String NetscapeJavaClassesDir )
	{
		netscape.security.PrivilegeManager.enablePrivilege( "UniversalPropertyRead" );

		String strFileSeparator = System.getProperty( "file.separator" );

		// For "C:\\x\\java\\classes\\" this finds "\\classes" and returns "C:\\x\\java\\bin". If
		// the text is absent, nPosition is -1 and substring throws, which init reports as an
		// error.
		int nPosition = NetscapeJavaClassesDir.lastIndexOf( strFileSeparator + "classes" );

		// The bin directory sits next to the classes directory
		return NetscapeJavaClassesDir.substring( 0, nPosition ) +  strFileSeparator + "bin";
	}
}
