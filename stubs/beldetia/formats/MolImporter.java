/*
 * Stand-in for the toolkit's molecule importer (beldetia.formats), which no registry serves:
 * SMILES, CXSMILES (atom labels, enhanced stereo) and reaction SMILES through CDK's parser, one
 * molecule a non-empty line of a SMILES file.
 */
package beldetia.formats;

import beldetia.struc.CdkBridge;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import org.openscience.cdk.exception.InvalidSmilesException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.smiles.SmilesParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class MolImporter {
    private final BufferedReader reader;

    public MolImporter(MolInputStream in) {
        reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    /** The next molecule of the stream, null at its end. */
    public Molecule read() throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            if (!line.trim().isEmpty()) {
                return importMol(line.trim());
            }
        }
        return null;
    }

    public void close() throws IOException {
        reader.close();
    }

    /** Reads a SMILES, CXSMILES or reaction SMILES string. */
    public static Molecule importMol(String text) throws MolFormatException {
        SmilesParser parser = new SmilesParser(CdkBridge.BUILDER);
        // aromatic SMILES atoms keep their aromatic bonds (type 4), as written
        parser.kekulise(false);
        try {
            String smiles = text.trim();
            int space = smiles.indexOf(' ');
            if ((space < 0 ? smiles : smiles.substring(0, space)).contains(">")) {
                IReaction rxn = parser.parseReactionSmiles(smiles);
                RxnMolecule r = new RxnMolecule();
                for (IAtomContainer ac : rxn.getReactants().atomContainers()) {
                    r.addReactant(CdkBridge.fromCdk(ac, new Molecule()));
                }
                for (IAtomContainer ac : rxn.getProducts().atomContainers()) {
                    r.addProduct(CdkBridge.fromCdk(ac, new Molecule()));
                }
                return r;
            }
            return CdkBridge.fromCdk(parser.parseSmiles(smiles), new Molecule());
        } catch (InvalidSmilesException | RuntimeException e) {
            throw new MolFormatException("Cannot read molecule: " + text, e);
        }
    }
}
