// Stand-in for datatransport's Priority.
package encoding;

public enum Priority { DEFAULT, VERY_LOW, HIGHEST }
