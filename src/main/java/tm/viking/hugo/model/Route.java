package tm.viking.hugo.model;

import java.util.ArrayList;

/**
 * A saved route: its stations in travel order. An id of -1 marks a route not yet stored.
 */
public class Route {

	private long id;
	private ArrayList<Station> stations = new ArrayList<Station>();

	public Route(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void addStation(Station station) {
		stations.add(station);
	}

	/**
	 * The list itself, not a copy, so removing from it changes the route.
	 */
	public ArrayList<Station> getStations() {
		return stations;
	}
}
