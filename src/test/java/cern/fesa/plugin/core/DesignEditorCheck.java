package cern.fesa.plugin.core;

/**
 * Part of the workbench check (see WorkbenchCheck).
 */
class DesignEditorCheck {

    private final WorkbenchCheck check;

    DesignEditorCheck(final WorkbenchCheck check) {
        this.check = check;
    }

    void run() throws Exception {
    }
}
