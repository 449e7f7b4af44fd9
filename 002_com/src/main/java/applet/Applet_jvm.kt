package applet

// Applet
actual typealias Applet = java.applet.Applet
