package fr.pelderio.sop.vk;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A virtual key: one pop token for one car, with the identity keys that recognise the car's
 * advertisements. Stored in the "VirtualKey" table (schema of VirtualKeyDb version 9).
 * Times are epoch seconds; -1 means no bound.
 */
@Entity
public class VirtualKey {

    /**
     * Commands a key can send to its car. The code is the byte sent in the BLE frame; a key
     * allows a command when its flags hold the command's bit.
     */
    public enum Command {
        UNLOCK_NO_START_ENGINE(1),
        AUTHORIZE_START_ENGINE(2),
        TRUNK(3),
        LOCK(4);

        public final int code;

        Command(int code) {
            this.code = code;
        }

        public int flag() {
            return 1 << code;
        }

        public static Command fromCode(int code) {
            for (Command command : values()) {
                if (command.code == code) {
                    return command;
                }
            }
            return null;
        }
    }

    @PrimaryKey
    private long id;
    private int rev;
    private String name;
    private String description;
    private String token;
    private String jti;
    private String carId;
    private String rightId;
    private long nbf = -1L;
    private long exp = -1L;
    private long endRight = -1L;
    private String carPublicKeyJwk;
    private long userKeyId;
    private long identityKeyStartTime;
    private long identityKeyPeriod;
    private byte[] identityKeys;
    private byte[] identityKeyFirst;
    private int flags;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public int getRev() { return rev; }
    public void setRev(int rev) { this.rev = rev; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public String getJti() { return jti; }
    public void setJti(String jti) { this.jti = jti; }
    public String getCarId() { return carId; }
    public void setCarId(String carId) { this.carId = carId; }
    public String getRightId() { return rightId; }
    public void setRightId(String rightId) { this.rightId = rightId; }
    public long getNbf() { return nbf; }
    public void setNbf(long nbf) { this.nbf = nbf; }
    public long getExp() { return exp; }
    public void setExp(long exp) { this.exp = exp; }
    public long getEndRight() { return endRight; }
    public void setEndRight(long endRight) { this.endRight = endRight; }
    public String getCarPublicKeyJwk() { return carPublicKeyJwk; }
    public void setCarPublicKeyJwk(String carPublicKeyJwk) { this.carPublicKeyJwk = carPublicKeyJwk; }
    public long getUserKeyId() { return userKeyId; }
    public void setUserKeyId(long userKeyId) { this.userKeyId = userKeyId; }
    public long getIdentityKeyStartTime() { return identityKeyStartTime; }
    public void setIdentityKeyStartTime(long identityKeyStartTime) { this.identityKeyStartTime = identityKeyStartTime; }
    public long getIdentityKeyPeriod() { return identityKeyPeriod; }
    public void setIdentityKeyPeriod(long identityKeyPeriod) { this.identityKeyPeriod = identityKeyPeriod; }
    public byte[] getIdentityKeys() { return identityKeys; }
    public void setIdentityKeys(byte[] identityKeys) { this.identityKeys = identityKeys; }
    public byte[] getIdentityKeyFirst() { return identityKeyFirst; }
    public void setIdentityKeyFirst(byte[] identityKeyFirst) { this.identityKeyFirst = identityKeyFirst; }
    public int getFlags() { return flags; }
    public void setFlags(int flags) { this.flags = flags; }
}
