import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;

import net.velrolor.nlstego.predict.PPM;
import net.velrolor.nlstego.predict.PredictedToken;
import net.velrolor.nlstego.predict.PredictionManager;
import net.velrolor.nlstego.predict.StatelessFilter;
import net.velrolor.nlstego.util.InOutUtils;
import net.velrolor.nlstego.util.TextTokenizer;
import net.velrolor.nlstego.util.TokenizerFactory;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.SystemConfiguration;
import org.apache.commons.vfs.FileContent;

/**
 * Example: predicts the next token of text files. It feeds the tokens of the
 * given files and folders to a PPM model, then prints the predictions for the
 * token that would follow and the model's statistics. Settings are Java
 * system properties, for example -Dpredict.ppm.order=3 (see README).
 */
public class PredictNext {
    /**
     * Reads the files and folders given as arguments and predicts.
     */
    public static void main(final String[] args) throws IOException {
        if (args.length == 0) {
            System.err.println("usage: java -cp CLASSPATH examples/PredictNext.java FILE_OR_FOLDER...");
            System.exit(2);
        }
        Configuration config = new SystemConfiguration();
        PredictionManager manager = new PredictionManager(config);
        manager.registerPredictionModel(new PPM(config, new StatelessFilter() {
            public boolean acceptForStateless(final String token) {
                return Character.isLetterOrDigit(token.codePointAt(0));
            }
        }));

        FileContent[] contents;
        try {
            contents = InOutUtils.listFileContents(args, true);
        } catch (FileNotFoundException e) {
            System.err.println(e.getMessage());
            System.exit(1);
            return;
        }
        for (FileContent content : contents) {
            Reader reader = InOutUtils.openReader(content);
            String text;
            try {
                text = InOutUtils.readToString(reader);
            } finally {
                InOutUtils.tryToClose(reader);
            }
            TextTokenizer tokenizer = TokenizerFactory.createAlnumTokenizer(text);
            for (String token = tokenizer.nextToken(); token != null;
                    token = tokenizer.nextToken()) {
                // predicting before each token lets the metrics count hits
                manager.choosePredictions();
                manager.addItem(token, true);
            }
        }

        System.out.println("Predictions for the next token:");
        for (PredictedToken prediction : manager.choosePredictions()) {
            System.out.println(prediction);
        }
        System.out.println();
        System.out.println(manager.printModelStats());
    }
}
