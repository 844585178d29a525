package app.ui2;

/** What an on-screen control is: a stick, a button, an analog trigger or a camera look zone. */
public enum ControlKind {
    STICK,
    BUTTON,
    TRIGGER,
    LOOK
}
