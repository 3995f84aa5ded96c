// Stand-in for the browser and its page: the browser creates the applet with a stub and
// applet context, calls init() and start(); the page's script then installs a product.
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;

public class Navigator
{
	public static iSetupApplet load(String codeBase, String iSetupVer) throws Exception
	{
		iSetupApplet applet = new iSetupApplet();
		URL url = new File(codeBase).toURI().toURL();
		Object browser = Proxy.newProxyInstance(Navigator.class.getClassLoader(),
			new Class<?>[] { AppletStub.class, AppletContext.class }, (proxy, method, args) ->
		{
			switch (method.getName())
			{
				case "getParameter":		return "iSetupVer".equals(args[0]) ? iSetupVer : null;
				case "getCodeBase":
				// The document base is the code base folder here, whereas a browser gives the
				// page's own URL.
				case "getDocumentBase":		return url;
				case "getAppletContext":	return proxy;
				case "showStatus":			System.out.println(args[0]); return null;
				case "isActive":			return true;
				default:					return null;
			}
		});
		applet.setStub((AppletStub) browser);
		applet.init();
		applet.start();
		return applet;
	}

	// args: <code base folder> <product file> <install folder> [iSetupVer]
	public static void main(String[] args) throws Exception
	{
		iSetupApplet applet = load(args[0], args.length > 3 ? args[3] : null);
		ISEther ether = applet.Open(args[1]);

		if (ether == null)
		{
			System.out.println("Open failed: " + applet.LastError + " " + applet.ErrorDescription);
			return;
		}
		System.out.println(ether.ProductName + ": " + ether.Features.Count + " features, " + ether.GetDownloadSize() + " bytes");
		ether.SetTargetDir(args[2]);
		System.out.println("Play: " + ether.Play() + ", installed: " + ether.IsInstalled());
	}
}
