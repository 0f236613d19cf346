package cern.fesa.plugin.core;

/**
 * Part of the workbench check (see WorkbenchCheck).
 */
class InstanceEditorCheck {

    private final WorkbenchCheck check;

    InstanceEditorCheck(final WorkbenchCheck check) {
        this.check = check;
    }

    void run() throws Exception {
    }
}
