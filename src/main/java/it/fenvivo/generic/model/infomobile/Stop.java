package it.fenvivo.generic.model.infomobile;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

/**
 * A bus stop kept on the device: the user's favourites.
 */
@Entity
public class Stop {
    @Id
    public long id;
    public String stopId;
    public String name;
    public double latitude;
    public double longitude;
}
