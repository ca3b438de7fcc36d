package com.cyrovio.mailapp.push;

/**
 * Process-wide busy flag: set while an upgrade check or push binding runs, so a second one
 * started meanwhile backs off.
 */
public class PushBindState {
    private static final PushBindState INSTANCE = new PushBindState();
    private volatile boolean binding;

    private PushBindState() {
    }

    public static PushBindState getInstance() {
        return INSTANCE;
    }

    public boolean getBinding() {
        return binding;
    }

    public void setBinding(boolean binding) {
        this.binding = binding;
    }

    public void clearBinding() {
        binding = false;
    }
}
