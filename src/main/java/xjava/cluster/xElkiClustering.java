package xjava.cluster;

import java.util.List;

import de.lmu.ifi.dbs.elki.algorithm.Algorithm;
import de.lmu.ifi.dbs.elki.data.Clustering;
import de.lmu.ifi.dbs.elki.data.model.Model;
import de.lmu.ifi.dbs.elki.data.type.TypeUtil;
import de.lmu.ifi.dbs.elki.database.Database;
import de.lmu.ifi.dbs.elki.database.StaticArrayDatabase;
import de.lmu.ifi.dbs.elki.database.ids.DBIDIter;
import de.lmu.ifi.dbs.elki.database.ids.DBIDRange;
import de.lmu.ifi.dbs.elki.datasource.ArrayAdapterDatabaseConnection;
import de.lmu.ifi.dbs.elki.utilities.optionhandling.parameterization.SerializedParameterization;
import de.lmu.ifi.dbs.elki.utilities.optionhandling.parameters.ObjectParameter;
import de.lmu.ifi.dbs.elki.workflow.AlgorithmStep;

/**
 * Clustering by an ELKI clustering algorithm chosen with ELKI's command-line parameters, e.g.
 * "-algorithm clustering.em.EM -em.k 7" or "-algorithm clustering.kmeans.KMeansLloyd
 * -kmeans.k 3".
 */
public class xElkiClustering {

	/**
	 * @param data  vectors [item][coordinate]
	 * @param params ELKI parameters naming the algorithm (-algorithm) and its options
	 * @return the cluster number (0, 1, ...) of each item, in the order of ELKI's top-level
	 *         clusters (a noise cluster gets a number like any other)
	 */
	public static Object clusterByElki(float[][] data, String params, boolean verbose) {
		// ELKI's array adapter reads double[][], so every row is widened to double; rows keep
		// their own lengths.
		double[][] d = new double[data.length][];
		for (int i = 0; i < data.length; i++) {
			d[i] = new double[data[i].length];
			for (int j = 0; j < d[i].length; j++) d[i][j] = data[i][j];
		}
		// Trimming first keeps a leading blank from becoming an empty first token.
		SerializedParameterization config = new SerializedParameterization(params.trim().split("\\s+"));
		// names are resolved like on ELKI's command line, relative to its algorithm package
		ObjectParameter<Algorithm> algP = new ObjectParameter<Algorithm>(AlgorithmStep.Parameterizer.ALGORITHM_ID, Algorithm.class);
		Algorithm algorithm = null;
		// grab is false when no -algorithm is given; algorithm then stays null and the check below
		// throws.
		if (config.grab(algP)) algorithm = algP.instantiateClass(config);
		// Leftover tokens, such as a misspelled option, are rejected instead of being silently
		// ignored.
		if (config.hasUnusedParameters() || !config.getErrors().isEmpty() || algorithm == null) {
			throw new IllegalArgumentException("******** Error invalid ELKI parameters \"" + params + "\": " +
					config.getErrors() + " unused: " + config.getRemainingParameters());
		}
		Database db = new StaticArrayDatabase(new ArrayAdapterDatabaseConnection(d), null);
		db.initialize();
		// The DBIDs of a static array database form a range, so getOffset turns an id back into
		// the row index of data.
		DBIDRange ids = (DBIDRange) db.getRelation(TypeUtil.NUMBER_VECTOR_FIELD).getDBIDs();
		List<Clustering<? extends Model>> results = Clustering.getClusteringResults(algorithm.run(db));
		if (results.isEmpty()) throw new IllegalArgumentException("******** Error ELKI algorithm \"" + params + "\" gives no clustering");
		// Only the first clustering result is used.
		Clustering<?> clustering = results.get(0);
		List<? extends de.lmu.ifi.dbs.elki.data.Cluster<?>> clusters = clustering.getToplevelClusters();
		// An item in no top-level cluster keeps label 0; an item in several clusters gets the
		// highest cluster number.
		int[] labels = new int[data.length];
		for (int c = 0; c < clusters.size(); c++) {
			for (DBIDIter it = clusters.get(c).getIDs().iter(); it.valid(); it.advance()) labels[ids.getOffset(it)] = c;
		}
		if (verbose) System.out.println("ELKI " + algorithm.getClass().getSimpleName() + ": " + clusters.size() + " clusters");
		return labels;
	}
}
