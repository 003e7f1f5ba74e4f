package com.tallarix.common.oglml.wizard;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.widgets.help.HelpControl;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JToggleButton;
import javax.swing.UIManager;

/**
 * The wizard view: title, page tabs and progress bar, the current page with its message and help, and
 * Back/Next/Finish/Cancel buttons that call the controller. It redraws itself on the controller's events.
 */
public class RossWizard extends JComponent implements IWizardEventListener {

	private static final long serialVersionUID = 1L;

	/** Shows the help of the current page. */
	public final HelpControl helpControl = new HelpControl(null, null, 300, 200, null);

	private IWizardController controller;
	private final JLabel titleLabel = new JLabel();
	private final JPanel tabs = new JPanel(new FlowLayout(FlowLayout.LEFT));
	private final JProgressBar progressBar = new JProgressBar();
	private final JLabel messageLabel = new JLabel();
	private final JPanel pageHolder = new JPanel(new BorderLayout());
	private final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
	private final JButton back = new JButton("< Back");
	private final JButton next = new JButton("Next >");
	private final JButton finish = new JButton("Finish");
	private final JButton cancel = new JButton("Cancel");
	/** The page shown last; its message stays while the page does. */
	private BasicWizardPage shownPage;

	public RossWizard() {
		setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		progressBar.setStringPainted(true);
		titleLabel.setFont(UIUtils.getFont(UIUtils.FontTypes.h3, true));
		buttons.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, UIManager.getColor("controlShadow")));
		back.addActionListener(e -> act(() -> controller.performPrevious()));
		next.addActionListener(e -> act(() -> controller.performNext()));
		finish.addActionListener(e -> act(() -> controller.performFinish()));
		cancel.addActionListener(e -> act(() -> controller.performCancel()));
		buttons.add(back);
		buttons.add(next);
		buttons.add(finish);
		buttons.add(cancel);
	}

	public RossWizard(IWizardController controller) {
		this();
		setController(controller);
	}

	/** Follow the events of this controller instead of the previous one. */
	public void setController(IWizardController controller) {
		if (this.controller != null) {
			this.controller.removeEventListener(this);
		}
		this.controller = controller;
		if (controller != null) {
			controller.addEventListener(this);
		}
	}

	/** Lay out the wizard and show the controller's current page; does nothing without a controller. */
	public void init() {
		if (controller == null) {
			return;
		}
		removeAll();
		setLayout(new BorderLayout());
		JPanel head = new JPanel(new BorderLayout());
		head.add(titleLabel, BorderLayout.NORTH);
		head.add(tabs, BorderLayout.CENTER);
		head.add(progressBar, BorderLayout.SOUTH);
		JPanel info = new JPanel(new BorderLayout());
		info.setBorder(BorderFactory.createEmptyBorder(6, 0, 6, 0));
		info.add(messageLabel, BorderLayout.CENTER);
		info.add(helpControl, BorderLayout.EAST);
		JPanel top = new JPanel(new BorderLayout());
		top.add(head, BorderLayout.NORTH);
		top.add(info, BorderLayout.SOUTH);
		add(top, BorderLayout.NORTH);
		add(pageHolder, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		refresh();
	}

	/** Add a button that runs the action, e.g. to close the window holding the wizard. */
	public void addCloseButton(Runnable action) {
		JButton close = new JButton("Close");
		close.addActionListener(e -> action.run());
		buttons.add(close);
	}

	@Override
	public void wizardEvent(WizardEvent event) {
		switch (event.getEventType()) {
		case MESSAGE_UPDATE:
			messageLabel.setText(String.valueOf(event.getPayload()));
			break;
		case WIZARD_TITLE:
			titleLabel.setText((event.getPayload() != null) ? event.getPayload().toString() : controller.getModel().getWizardTitle());
			break;
		default:
			refresh();
		}
	}

	/** Run a controller call, then redraw, since a refused or cancelled move sends no event. */
	private void act(Runnable call) {
		call.run();
		refresh();
	}

	/** Redraw everything from the model; pages may have been added since the last time. */
	private void refresh() {
		IWizardModel model = controller.getModel();
		List<BasicWizardPage> pages = model.getPages();
		int index = model.getCurrentPageIndex();
		boolean live = !model.isDone();
		titleLabel.setText(model.getWizardTitle());
		tabs.setVisible(model.isTabsVisible());
		tabs.removeAll();
		for (int i = 0; i < pages.size(); i++) {
			int page = i;
			JToggleButton tab = new JToggleButton(pages.get(i).getTitle(), i == index);
			tab.setEnabled(live);
			tab.addActionListener(e -> act(() -> controller.requestPageChange(page)));
			tabs.add(tab);
		}
		progressBar.setVisible(model.isProgressBarVisible());
		progressBar.setMaximum(pages.size());
		progressBar.setValue(index + 1);
		progressBar.setString((index + 1) + " / " + pages.size());
		pageHolder.removeAll();
		helpControl.closeBalloon();
		BasicWizardPage current = pages.isEmpty() ? null : pages.get(index);
		if (current != null) {
			pageHolder.add(current.getComponent(), BorderLayout.CENTER);
		}
		if (current != shownPage) {
			messageLabel.setText((current != null) ? current.getMessage() : null);
		}
		shownPage = current;
		String help = (current != null) ? current.getHelp() : null;
		helpControl.setTitle((current != null) ? current.getHelpTitle() : null);
		helpControl.setMessage(help);
		helpControl.setVisible((help != null) && !help.isEmpty());
		back.setEnabled(live && model.hasPreviousPage());
		next.setEnabled(live && model.hasNextPage());
		finish.setEnabled(live && model.canFinish());
		cancel.setEnabled(live);
		revalidate();
		repaint();
	}
}
