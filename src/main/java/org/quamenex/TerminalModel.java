/*
 * Lists the 3270 models with their screen rows and columns and builds the terminal-type names sent
 * to the host.
 */
package org.quamenex;

/**
 * 3270 terminal models and their screen sizes.
 */
public enum TerminalModel {
    IBM_3279_2(24, 80),
    IBM_3279_3(32, 80),
    IBM_3279_4(43, 80),
    IBM_3279_5(27, 132);

    private final int rows;
    private final int cols;

    TerminalModel(int rows, int cols) {
        this.rows = rows;
        this.cols = cols;
    }

    public int getRows() { return rows; }
    public int getCols() { return cols; }

    /** With the extended data stream: "IBM-3279-4-E". */
    public String getTerminalType() { return getBaseTerminalType() + "-E"; }

    /**
     * Index 9 of the constant's name is the model digit, so IBM_3279_4 gives IBM-3279-4.
     */
    public String getBaseTerminalType() { return "IBM-3279-" + name().charAt(9); }
}
