package com.tallarix.common.oglml.wizard;

import java.util.ArrayList;
import java.util.List;

/**
 * Basic Wizard Controller.
 *
 */
public class BasicWizardController implements IWizardController {

    private BasicWizardModel model;
    private List<IWizardEventListener> eventListeners;

    /**
     * Basic Wizard Controller.
     *
     * @param model
     */
    public BasicWizardController(BasicWizardModel model) {
        this.model = model;
        this.eventListeners = new ArrayList<>();
    }

    /**
     * On the next button.
     */
    @Override
    public void performNext() {
        // Verify the data input for the current page
        if (verifyData()) {
            // There is no upper bound check here, so the model receives whatever index follows the
            // current one.
            requestPageChange(model.getCurrentPageIndex() + 1);
            // requestPageChange has already sent a PAGE_UPDATE, so listeners get two per
            // successful next.
            this.notifyListeners(WizardEvent.EventTypes.PAGE_UPDATE,
                    " Performed request page change. Current index current index after request: "
                            + model.getCurrentPageIndex());
        } else {
            this.notifyListeners(WizardEvent.EventTypes.MESSAGE_UPDATE,
                    " Data verification while trying to perform next failed ");

        }

    }

    /**
     * Verify data behaviour. User specific implementations should be stored in
     * their respective classes.
     *
     * @return True if the input data is verified successfully.
     */
    protected boolean verifyData() {
        // Default accepts every page; subclasses override this to block performNext.
        return true;
    }

    /**
     * On the finish button.
     */
    @Override
    public void performFinish() {
        // Finish and cancel both only mark the model done; no event is sent.
        this.model.setDone(true);
    }

    /**
     * On the cancel button.
     */
    @Override
    public void performCancel() {
        this.model.setDone(true);
    }

    /**
     * Perform previous button, what happens when the user clicks the previous
     * button.
     */
    @Override
    public void performPrevious() {

        // On the first page this does nothing and notifies no one.
        if (model.hasPreviousPage()) {
            requestPageChange(model.getCurrentPageIndex() - 1);
            this.notifyListeners(WizardEvent.EventTypes.PAGE_UPDATE,
                    "Current page index: " + model.getCurrentPageIndex());
        }
    }

    /**
     * Request a page change.
     *
     * @param pageIndex the page index to request. 0 is the first page.
     * @return true if the page change is allowed to occur.
     */
    @Override
    public boolean requestPageChange(int pageIndex) {
        model.setCurrentPageIndex(pageIndex);

        this.notifyListeners(WizardEvent.EventTypes.PAGE_UPDATE, "Current page index: " + pageIndex);
        // Allow change for now
        return true;
    }

    /**
     * Get the model for the wizard.
     *
     * @return the model.
     */
    @Override
    public IWizardModel getModel() {
        return this.model;
    }

    @Override
    public void addEventListener(IWizardEventListener listener) {
        // A listener added twice is notified twice; remove drops one occurrence.
        this.eventListeners.add(listener);

    }

    @Override
    public void removeEventListener(IWizardEventListener listener) {
        this.eventListeners.remove(listener);

    }

    /**
     * Send message to all the registered listeners.
     *
     * @param message
     */
    private void notifyListeners(WizardEvent.EventTypes eventType,
            String message) {
        WizardEvent event = new WizardEvent(eventType, this, message);

        // Listeners must not add or remove listeners during the callback; the ArrayList iteration
        // would throw ConcurrentModificationException.
        this.eventListeners.forEach(e -> {
            e.wizardEvent(event);
        });
    }

}
