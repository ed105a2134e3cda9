// Stand-in for the Hytale game server (not the real API): the component types and systems registered for
// one kind of store (chunk store or entity store).
package com.hypixel.hytale.component;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.system.QuerySystem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ComponentRegistry<S> {
    private final Map<String, ComponentType<S, ?>> types = new LinkedHashMap<>();
    final List<QuerySystem<S>> systems = new ArrayList<>();

    public <T extends Component<S>> ComponentType<S, T> registerComponent(Class<T> type, String id,
                                                                          BuilderCodec<T> codec) {
        ComponentType<S, T> t = new ComponentType<>(id, type, codec);
        types.put(id, t);
        return t;
    }

    public void registerSystem(QuerySystem<S> system) { systems.add(system); }

    public ComponentType<S, ?> getComponentType(String id) { return types.get(id); }
}
