package seltato;

import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * The program's context: settings, the resource archive, fonts and components, and the process
 * manager with the program window.
 */
public class BaseAuthenticator {

	private final Settings config;
	private final String jarName;
	private JarResource jarResource;
	private final ComponentFactory componentFactory;
	private final ProcessManager processManager;
	private final CardReader cardReader = new CardReader();
	/** The file in the data folder that holds the Konnektor settings. */
	private static final String CONNECTOR_FILE = "connector.properties";

	/**
	 * Loads the resource archive (loadJar) and creates the program window.
	 * @param host the SecRouter host, or null to take it from the settings
	 * @param target the page the login leads to, or null
	 * @param jarName the name of the resource archive
	 * @param callback the hosting program's callback, or null
	 */
	public BaseAuthenticator(Settings config, String host, URL target, String jarName, Callback callback) throws AuthException {
		this.config = config;
		this.jarName = jarName;
		loadJar();
		File saved = new File(config.getDataDir(), CONNECTOR_FILE);
		if (saved.exists()) {
			try (InputStream in = new FileInputStream(saved)) {
				cardReader.connector.load(in);
			} catch (IOException e) {
				Logger.warning("Connector settings " + saved + " cannot be read: " + e);
			}
		}
		componentFactory = new ComponentFactory(this);
		processManager = new ProcessManager(this);
	}

	/** Reads the resource archive from the class path or the file of that name. */
	protected void loadJar() throws AuthException {
		try {
			setJarResource(new JarResource(new FileUtil().readResource(jarName)));
		} catch (IOException e) {
			throw new AuthException("Cannot load resource archive " + jarName + ": " + e.getMessage());
		}
	}

	public void setJarResource(JarResource jarResource) {
		this.jarResource = jarResource;
	}

	public JarResource getJarResource() {
		return jarResource;
	}

	/** The named entry of the resource archive, else the file of that name. */
	public byte[] readResource(String name) throws IOException {
		byte[] data = jarResource == null ? null : jarResource.getResource(name);
		return data != null ? data : FileUtil.readBytes(name);
	}

	/** The data folder, created when missing. */
	public String getDataDir() {
		File dir = new File(config.getDataDir());
		dir.mkdirs();
		return dir.getPath();
	}

	public CardReader getCardReader() {
		return cardReader;
	}

	/** Saves the Konnektor settings of the card reader in the data folder. */
	public void saveConfig() {
		try (OutputStream out = new FileOutputStream(new File(getDataDir(), CONNECTOR_FILE))) {
			cardReader.connector.store(out, "Konnektor settings");
		} catch (IOException e) {
			Logger.error("Connector settings cannot be saved: " + e);
		}
	}

	public Settings getConfig() {
		return config;
	}

	public Settings getSettings() {
		return config;
	}

	public FontFactory getFontFactory() {
		return componentFactory;
	}

	public FontFactory getComponentFactory() {
		return componentFactory;
	}

	public ProcessManager getProcessManager() {
		return processManager;
	}

	public ProcessManager getDialogFactory() {
		return processManager;
	}

	public Window getWindow() {
		return processManager.getWindow();
	}

	public Window getParentWindow() {
		return getWindow();
	}

	public String getText(int id) {
		return Messages.get(id);
	}

	/**
	 * Lets the user choose a file.
	 * @param extensions the accepted extensions, separated by ';'
	 * @param directory the folder to start in, or null
	 * @return the choice, with null fields when the user cancelled
	 */
	public FileSelection chooseFile(String extensions, String directory, String title) {
		FileDialog dialog = new FileDialog((Frame) getParentWindow(), title, FileDialog.LOAD);
		dialog.setDirectory(directory);
		dialog.setFilenameFilter((dir, name) -> {
			for (String ext : extensions.split(";"))
				if (name.toLowerCase().endsWith("." + ext.trim().toLowerCase()))
					return true;
			return false;
		});
		dialog.setVisible(true);
		String dir = dialog.getDirectory(), file = dialog.getFile();
		return new FileSelection() {
			public String getDirectory() {
				return dir;
			}

			public String getFileName() {
				return file;
			}
		};
	}
}
