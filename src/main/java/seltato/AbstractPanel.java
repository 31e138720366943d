/*
 * Base Swing panel for one page of a paged dialog. Children are placed by absolute bounds because
 * the layout manager is null. Window lookup, page lookup, page switching and messages all go
 * through a ProcessManager, so setProcessManager must be called before any of them. The page id
 * stays -1 until it is set, and onEnter, onLeave and onEvent are empty hooks for subclasses.
 */
package seltato;

import java.awt.Window;

import javax.swing.JPanel;

public abstract class AbstractPanel extends JPanel
{

	private AbstractPanel parentPage;
	private int pageId = -1;
	private ProcessManager processManager;
	private String title;

	public AbstractPanel()
	{
		super();
		setLayout(null);
	}

	public Window getWindow()
	{
		return getProcessManager().getWindow();
	}

	public AbstractPanel findPage(String strPage)
	{
		return getProcessManager().findPage(strPage);
	}

	public AbstractPanel getParentPage()
	{
		return parentPage;
	}

	/**
	 * A name is resolved through findPage, so it needs the process manager. A null name clears the
	 * parent without any lookup.
	 */
	public void setParentPage(String strParent)
	{
		if (strParent != null) parentPage = findPage(strParent);
		else parentPage = null;
	}

	public void showPage(String strPage)
	{
		getProcessManager().showPage(strPage);
	}

	public void showMessage(String strTitle, String strMsg, String strAddon)
	{
		getProcessManager().showMessage(strTitle, strMsg, strAddon);
	}

	public void onEnter()
	{
	}

	public void onLeave()
	{
	}

	public int getPageId()
	{
		return pageId;
	}

	public void setPageId(int pageId)
	{
		this.pageId = pageId;
	}

	public void onEvent(int eventId)
	{
	}
	
	public void setProcessManager(ProcessManager mgr)
	{
		this.processManager = mgr;
	}

	/**
	 * If the manager is unset, Logger.fatal is called before the field is returned.
	 */
	public ProcessManager getProcessManager()
	{
		if (null == processManager) Logger.fatal("ProcMgr not initialized");
		return this.processManager;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getTitle()
	{
		return this.title;
	}
}
