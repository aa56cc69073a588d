/*
 * Stand-in for the toolkit's molecule viewer (beldetia.marvin.beans), which no registry serves: a
 * plain Swing panel, not the maker's renderer. It reads the params that beldetia.sss.search.MCES
 * sets, lays out the table of cells and draws each cell's molecule from its 2D coordinates, atoms
 * and bonds in the colours of their sets, with the cell's labels.
 */
package beldetia.marvin.beans;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class MViewPane extends JPanel {
    private int rows = 1;
    private int cols = 1;
    private int visibleRows = 1;
    private int border;
    // a cell's own grid, and its parts: {molecule 1 or label 0, row, col, rowspan, colspan, w or font, h}
    private int gridRows = 1;
    private int gridCols = 1;
    private final List<int[]> parts = new ArrayList<int[]>();
    private Color molBg = Color.WHITE;
    private Color labelBg = Color.WHITE;
    private final Map<Integer, Color> cellBg = new HashMap<Integer, Color>();
    private final Map<String, String> labels = new HashMap<String, String>();
    private final Map<Integer, Molecule> mols = new HashMap<Integer, Molecule>();
    private final Map<Integer, Color> atomColors = new HashMap<Integer, Color>();
    private final Map<Integer, Color> bondColors = new HashMap<Integer, Color>();
    private final JComponent table = new JComponent() {
        @Override
        protected void paintComponent(Graphics g) {
            paintTable((Graphics2D) g);
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension(cols * cellWidth(), rows * cellHeight());
        }
    };

    public MViewPane() {
        super(new BorderLayout());
        parts.add(new int[] {1, 0, 0, 1, 1, 200, 150});
        add(new JScrollPane(table), BorderLayout.CENTER);
    }

    /** One "name:value" param: rows, cols, visibleRows, border, layout, param, molbg, background, cellN_K. */
    public void setParams(String param) {
        int colon = param.indexOf(':');
        String name = param.substring(0, colon).trim();
        String value = param.substring(colon + 1);
        if (name.equals("rows")) {
            rows = Integer.parseInt(value.trim());
        } else if (name.equals("cols")) {
            cols = Integer.parseInt(value.trim());
        } else if (name.equals("visibleRows")) {
            visibleRows = Integer.parseInt(value.trim());
        } else if (name.equals("border")) {
            border = Integer.parseInt(value.trim());
        } else if (name.equals("background")) {
            labelBg = Color.decode(value.trim());
        } else if (name.equals("molbg")) {
            for (String s : value.split(",")) {
                int c = s.indexOf(':');
                if (c < 0) {
                    molBg = Color.decode(s.trim());
                } else {
                    cellBg.put(Integer.parseInt(s.substring(0, c).trim()), Color.decode(s.substring(c + 1).trim()));
                }
            }
        } else if (name.equals("layout")) {
            // " :rows:cols :M|L:row:col:rowspan:colspan:..." one part after another
            String[] p = value.split(" :");
            String[] grid = p[1].split(":");
            gridRows = Integer.parseInt(grid[0]);
            gridCols = Integer.parseInt(grid[1]);
            parts.clear();
            for (int i = 2; i < p.length; i++) {
                String[] f = p[i].split(":");
                parts.add(new int[] {f[0].equals("M") ? 1 : 0, Integer.parseInt(f[1]), Integer.parseInt(f[2]),
                        Integer.parseInt(f[3]), Integer.parseInt(f[4]), f[0].equals("M") ? 200 : 12, 150});
            }
        } else if (name.equals("param")) {
            // " :M:width:height :L:fontsize" for the parts in layout order
            String[] p = value.split(" :");
            for (int i = 1; i < p.length && i <= parts.size(); i++) {
                String[] f = p[i].split(":");
                parts.get(i - 1)[5] = Integer.parseInt(f[1]);
                if (f.length > 2) {
                    parts.get(i - 1)[6] = Integer.parseInt(f[2]);
                }
            }
        } else if (name.startsWith("cell")) {
            labels.put(name.substring(4), value);
        }
        revalidate();
        repaint();
    }

    /** The cell keeps a copy, since a caller may colour and move the same molecule for another cell. */
    public void setM(int cell, Molecule mol) {
        mols.put(cell, mol.cloneMolecule());
        repaint();
    }

    public void setAtomSetColor(int set, Color color) {
        atomColors.put(set, color);
    }

    public void setBondSetColor(int set, Color color) {
        bondColors.put(set, color);
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(cols * cellWidth() + 20, visibleRows * cellHeight() + 4);
    }

    private int cellWidth() {
        int w = 0;
        for (int[] p : parts) {
            w = Math.max(w, p[0] == 1 ? p[5] * gridCols / p[4] : 100 * gridCols / p[4]);
        }
        return w;
    }

    /** Rows taken by the molecule share its height; label rows are as high as their font needs. */
    private int rowHeight(int r) {
        int h = 0;
        for (int[] p : parts) {
            if (r >= p[1] && r < p[1] + p[3]) {
                h = Math.max(h, p[0] == 1 ? p[6] / p[3] : p[5] + 8);
            }
        }
        return h;
    }

    private int cellHeight() {
        int h = 0;
        for (int r = 0; r < gridRows; r++) {
            h += rowHeight(r);
        }
        return h;
    }

    private void paintTable(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int cw = cellWidth();
        int ch = cellHeight();
        for (int cell = 0; cell < rows * cols; cell++) {
            int x = (cell % cols) * cw;
            int y = (cell / cols) * ch;
            Color bg = cellBg.containsKey(cell) ? cellBg.get(cell) : molBg;
            g.setColor(bg);
            g.fillRect(x, y, cw, ch);
            int label = 0;
            for (int[] p : parts) {
                int py = y;
                for (int r = 0; r < p[1]; r++) {
                    py += rowHeight(r);
                }
                int ph = 0;
                for (int r = p[1]; r < p[1] + p[3]; r++) {
                    ph += rowHeight(r);
                }
                Rectangle rect = new Rectangle(x + cw * p[2] / gridCols, py, cw * p[4] / gridCols, ph);
                if (p[0] == 1) {
                    drawMolecule(g, mols.get(cell), rect, bg);
                } else {
                    label++;
                    g.setColor(labelBg);
                    g.fill(rect);
                    String text = labels.get(cell + "_" + label);
                    if (text != null) {
                        g.setColor(Color.BLACK);
                        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, p[5]));
                        int tw = g.getFontMetrics().stringWidth(text);
                        g.drawString(text, rect.x + (rect.width - tw) / 2, rect.y + rect.height - 5);
                    }
                }
            }
            if (border > 0) {
                g.setColor(Color.GRAY);
                for (int i = 0; i < border; i++) {
                    g.drawRect(x + i, y + i, cw - 1 - 2 * i, ch - 1 - 2 * i);
                }
            }
        }
    }

    /** Draws mol fitted into r: bonds as one to three lines, atoms other than carbon by symbol. */
    private void drawMolecule(Graphics2D g, Molecule mol, Rectangle r, Color bg) {
        if (mol == null || mol.getAtomCount() == 0) {
            return;
        }
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            minX = Math.min(minX, a.getX());
            maxX = Math.max(maxX, a.getX());
            minY = Math.min(minY, a.getY());
            maxY = Math.max(maxY, a.getY());
        }
        double s = Math.min(30, Math.min((r.width - 30) / Math.max(maxX - minX, 1e-6),
                (r.height - 30) / Math.max(maxY - minY, 1e-6)));
        double cx = r.x + r.width / 2.0 - (minX + maxX) / 2 * s;
        double cy = r.y + r.height / 2.0 + (minY + maxY) / 2 * s;
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            double x1 = cx + b.getAtom1().getX() * s;
            double y1 = cy - b.getAtom1().getY() * s;
            double x2 = cx + b.getAtom2().getX() * s;
            double y2 = cy - b.getAtom2().getY() * s;
            double len = Math.max(Math.hypot(x2 - x1, y2 - y1), 1e-6);
            double ox = -(y2 - y1) / len * 3;
            double oy = (x2 - x1) / len * 3;
            int lines = b.getType() == MolBond.DOUBLE ? 2 : b.getType() == MolBond.TRIPLE ? 3 : 1;
            g.setColor(color(bondColors, b.getSetSeq()));
            for (int k = 0; k < lines; k++) {
                double f = k - (lines - 1) / 2.0;
                g.drawLine((int) (x1 + f * ox), (int) (y1 + f * oy), (int) (x2 + f * ox), (int) (y2 + f * oy));
            }
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            int x = (int) (cx + a.getX() * s);
            int y = (int) (cy - a.getY() * s);
            String text = a.getAtno() == 6 && a.getBondCount() > 0 ? "" : String.valueOf(a.getSymbol());
            if (a.getAtomMap() > 0) {
                text += ":" + a.getAtomMap();
            }
            if (!text.isEmpty()) {
                int tw = g.getFontMetrics().stringWidth(text);
                g.setColor(bg);
                g.fillRect(x - tw / 2 - 1, y - 7, tw + 2, 14);
                g.setColor(color(atomColors, a.getSetSeq()));
                g.drawString(text, x - tw / 2, y + 5);
            }
        }
    }

    private static Color color(Map<Integer, Color> colors, int set) {
        return colors.containsKey(set) ? colors.get(set) : Color.BLACK;
    }
}
