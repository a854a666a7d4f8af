// Stand-in for the kd.bos platform's AbstractValidator: the host sets the data entities and the
// operate key, runs validate() and reads back the messages that it recorded.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    private String operateKey;
    private final List<Message> messages = new ArrayList<>();

    public abstract void validate();

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        messages.add(new Message(dataEntity, message, level));
    }

    public List<Message> getMessages() {
        return messages;
    }

    /** One message that validate() recorded against an entity. */
    public record Message(ExtendedDataEntity dataEntity, String text, ErrorLevel level) {
    }
}
