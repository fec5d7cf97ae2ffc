package beldetia.util;

import beldetia.formats.MolImporter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Helpers that turn command line arguments into the program's readers.
 */
public final class ConfigTools {

    private ConfigTools() {
    }

    /**
     * Importers for the inputs left on the command line once the options are looked up: an existing
     * file is read as a file, any other argument as a molecule string; with no inputs, standard input.
     */
    public static MolImporter[] getTargetMolImporters(CLQ clq) throws IOException {
        String[] inputs = clq.getRemainingArguments();
        // Options must be looked up before this call, or they are read as inputs. Standard input
        // is used only when nothing is left.
        if (inputs.length == 0) {
            return new MolImporter[] {new MolImporter(System.in)};
        }
        MolImporter[] importers = new MolImporter[inputs.length];
        for (int i = 0; i < inputs.length; i++) {
            File f = new File(inputs[i]);
            // A directory or a missing path is not a file, so it is read as molecule text in
            // UTF-8.
            importers[i] = f.isFile() ? new MolImporter(f, null)
                    : new MolImporter(new ByteArrayInputStream(inputs[i].getBytes(StandardCharsets.UTF_8)));
        }
        return importers;
    }
}
